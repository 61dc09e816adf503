package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * The view part of a scan config: its "camera" and "flash" objects, and "previewAlignment"
 * ("top", "center" or "bottom") that decides which part of a frame that doesn't fit stays seen.
 */
public class BaseScanViewConfig implements IAnylineViewConfig {

    private ScanViewCameraConfig scanViewCameraConfig = new ScanViewCameraConfig();
    private FlashViewConfig flashViewConfig = new FlashViewConfig();
    private int previewAlignment;

    public BaseScanViewConfig(Context context, JSONObject json) {
        init(context, json);
    }

    @Override
    public void init(Context context, JSONObject json) {
        // A null JSON keeps the defaults: default camera and flash configs and a centred preview.
        if (json == null) {
            return;
        }
        // A missing "camera" or "flash" object hands null to its init, which keeps that part's
        // defaults.
        scanViewCameraConfig = new ScanViewCameraConfig(context, json.optJSONObject("camera"));
        flashViewConfig = new FlashViewConfig(context, json.optJSONObject("flash"));
        // Case does not matter; a missing or unknown value gives 0, the centre.
        String alignment = json.optString("previewAlignment").toLowerCase();
        previewAlignment = "top".equals(alignment) ? 1 : "bottom".equals(alignment) ? 2 : 0;
    }

    public ScanViewCameraConfig getScanViewCameraConfig() {
        return scanViewCameraConfig;
    }

    public FlashViewConfig getFlashViewConfig() {
        return flashViewConfig;
    }

    /** The preview crop gravity: 0 centre, 1 top, 2 bottom. */
    public int getPreviewAlignment() {
        return previewAlignment;
    }
}
