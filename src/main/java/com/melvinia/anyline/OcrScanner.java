package com.melvinia.anyline;

import android.content.Context;

import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.CameraOpenListener;

import com.google.gson.Gson;

import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ocr.OcrScanViewPlugin;
import io.anyline.view.ScanView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OCR scanner the scripts call: a scan view built from an OCR config, behind the licence key,
 * that answers {@code success} with the recognised text (an {@link OcrScannerResult} as JSON) and
 * {@code error} with the reason when the config, the licence or the camera refuses.
 */
public class OcrScanner {

    private final ScanView scanView;
    private final OcrScannerListener listener;
    private OcrScanViewPlugin plugin;

    /** Builds the scan view from the config (JSON text) and applies the licence key. */
    public OcrScanner(Context context, String config, String licenseKey, OcrScannerListener listener) {
        // Set first, because the refusals below report through it while the constructor is still
        // running, before the caller holds this object.
        this.listener = listener;
        scanView = new ScanView(context);
        try {
            scanView.init(new JSONObject(config), licenseKey);
        } catch (JSONException | RuntimeException e) {
            listener.error("config refused: " + e.getMessage());
            return;
        }
        if (!(scanView.getScanViewPlugin() instanceof OcrScanViewPlugin)) {
            listener.error("config refused: no OCR plug-in");
            return;
        }
        // plugin stays null after any refusal above; start and stop check it and then do nothing.
        plugin = (OcrScanViewPlugin) scanView.getScanViewPlugin();
        scanView.setLicenseKey(licenseKey);
        plugin.addScanResultListener(new ScanResultListener<ScanResult<String>>() {
            @Override
            public void onResult(ScanResult<String> result) {
                OcrScannerResult text = new OcrScannerResult();
                text.processedText = result.getResult();
                // Gson writes the result as a JSON string whose keys are OcrScannerResult's field
                // names, e.g. processedText.
                OcrScanner.this.listener.success(new Gson().toJson(text));
            }
        });
        scanView.setCameraOpenListener(new CameraOpenListener() {
            @Override
            public void onCameraOpened(CameraController cameraController, int width, int height) {
            }

            @Override
            public void onCameraError(Exception e) {
                OcrScanner.this.listener.error("camera refused: " + e.getMessage());
            }
        });
    }

    public ScanView getScanView() {
        return scanView;
    }

    /** Starts scanning; a licence that isn't accepted is reported as an error. */
    public void start() {
        if (plugin == null) {
            return;
        }
        try {
            scanView.start();
        } catch (RuntimeException e) {
            // Whatever RuntimeException start throws is reported as a licence refusal.
            listener.error("licence refused: " + e.getMessage());
        }
    }

    public void stop() {
        if (plugin != null) {
            plugin.stop();
            // The camera is released only when a plug-in was set up, matching start.
            scanView.releaseCameraInBackground();
        }
    }
}
