/*
 * Builds a ScanView from a JSON config or an asset path, opens its camera and lays it out at
 * exactly 1920 by 1080 pixels, so tests can read positions computed for that size.
 */
package io.anyline.view;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/** Builds scan views for the tests: from a config, with the stand-in camera opened and laid out. */
public final class ScanViews {

    private ScanViews() {
    }

    /**
     * The two overloads differ only in whether init is given JSON or an asset path; both pass no
     * licence key.
     */
    public static ScanView laidOut(Context context, JSONObject config) {
        ScanView scanView = new ScanView(context);
        scanView.init(config, null);
        return layOut(scanView);
    }

    public static ScanView laidOut(Context context, String asset) {
        ScanView scanView = new ScanView(context);
        scanView.init(asset, null);
        return layOut(scanView);
    }

    /**
     * The camera is opened before measure and layout, and both use exact specs so the cutout and
     * the child positions are computed against 1920 by 1080.
     */
    private static ScanView layOut(ScanView scanView) {
        scanView.getCameraView().openCameraInBackground();
        scanView.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        scanView.layout(0, 0, 1920, 1080);
        return scanView;
    }
}
