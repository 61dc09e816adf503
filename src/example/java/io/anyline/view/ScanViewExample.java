package io.anyline.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import at.bravalia.anyline.core.Vector_Contour;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Builds a scan view from the sample VIN config, shows that the licence check refuses to start
 * it, then hands its plug-in one contour info, as the engine would behind the check, and prints
 * the feedback script that reaches the overlay.
 * Run with: mvn -q test -Dtest=ScanViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScanViewExample {

    @Test
    public void configureAndDrawFeedback() {
        Context context = RuntimeEnvironment.getApplication();
        ScanView scanView = new ScanView(context);
        // The second argument is passed as null.
        scanView.init("anyline/config/vin_config.json", null);
        scanView.getCameraView().openCameraInBackground();
        // An exact 1920 by 1080 measure and layout give the cutout a view size, so
        // rectOnVisibleView can be printed.
        scanView.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        scanView.layout(0, 0, 1920, 1080);
        System.out.println("plug-in: " + scanView.getScanViewPlugin().getId() + ", cutout on the view: "
                + scanView.getScanViewPlugin().getCutoutRect().rectOnVisibleView);

        scanView.setLicenseKey("my-licence-key");
        // start throws a RuntimeException when the licence is refused. It is caught so the
        // feedback part still runs.
        try {
            scanView.start();
        } catch (RuntimeException e) {
            System.out.println("start refused: " + e.getMessage());
        }

        AbstractScanPlugin plugin = ((OcrScanViewPlugin) scanView.getScanViewPlugin()).getScanPlugin();
        Vector_Contour contours = new Vector_Contour();
        // A single contour of three points.
        contours.add(Arrays.asList(new Point(10, 20), new Point(30, 20), new Point(30, 40)));
        // Passed as the engine would pass it. The licence check never sees it.
        plugin.onInfo("$contours", contours);
        // Assumes the overlay web view is child 2. Any other view there makes the cast fail.
        System.out.println("overlay script: " + shadowOf((AnylineWebView) scanView.getChildAt(2)).getLastEvaluatedJavascript());
    }
}
