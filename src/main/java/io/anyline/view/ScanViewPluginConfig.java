package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.util.AssetUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Container for all configuration to an {@link AbstractBaseScanViewPlugin}.
 */
public class ScanViewPluginConfig implements IAnylineViewConfig {

    private static final String LOG_TAG = ScanViewPluginConfig.class.getSimpleName();

    /**
     * Defaults: stop on first result, no scan delay. These apply to the no-argument constructor
     * and to keys missing from the JSON.
     */
    private boolean cancelOnResult = true;
    private double delayStartScanTime = 0;

    private CutoutConfig cutoutConfig;
    private VisualFeedbackConfig visualFeedbackConfig = new VisualFeedbackConfig();


    /**
     * Contructor to init an empty config. Use the public methods to configure the config.
     */
    public ScanViewPluginConfig() {
        cutoutConfig = new CutoutConfig();
        // Without a scanFeedback object, the default feedback config stays.
        visualFeedbackConfig = new VisualFeedbackConfig();
    }

    /**
     * Creates a new ScanViewPluginConfig and initializes it from the given {@code assetFileName}.
     *
     * @param context       the Context to use
     * @param assetFileName asset name of the Json file
     */
    public ScanViewPluginConfig(Context context, String assetFileName) {
        try {
            init(context, AssetUtil.getAnylineAssetsJson(context, assetFileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this constructor to create the configuration manually from a JSON.
     *
     * @param context    the Context to use
     * @param jsonObject the json object to init the config
     */
    public ScanViewPluginConfig(Context context, JSONObject jsonObject) {
        init(context, jsonObject);
    }


    @Override
    public void init(Context context, JSONObject jsonObject) {
        // A null object is handled like an empty one and takes the branch without viewPlugin.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        JSONObject pluginConfigJsonObject = jsonObject.optJSONObject("viewPlugin");

        if (pluginConfigJsonObject != null) {
            // Read as a long, so a fraction is dropped (1500.7 becomes 1500). A missing key gives
            // 0.
            double pluginDelayStartScanTime = pluginConfigJsonObject.optLong("delayStartScanTime");

            JSONObject cutoutJson = pluginConfigJsonObject.optJSONObject("cutoutConfig");
            // The cutout is built first, because the feedback config takes its corner radius.
            cutoutConfig = new CutoutConfig(context, cutoutJson);

            JSONObject scanFeedbackJson = pluginConfigJsonObject.optJSONObject("scanFeedback");
            if (scanFeedbackJson != null) {
                this.visualFeedbackConfig = new VisualFeedbackConfig(scanFeedbackJson, cutoutConfig.getCornerRadiusInDp());
            }
            cancelOnResult = pluginConfigJsonObject.optBoolean("cancelOnResult", cancelOnResult);
            setCancelOnResult(cancelOnResult);
            setDelayStartScanTime(pluginDelayStartScanTime);
        } else {
            // A missing key gives NaN here rather than 0. Callers treat NaN as no delay.
            double scanViewPluginDelayStartScanTime = jsonObject.optDouble("delayStartScanTime");
            JSONObject cutoutJson = jsonObject.optJSONObject("cutoutConfig");
            cutoutConfig = new CutoutConfig(context, cutoutJson);

            JSONObject scanFeedbackJson = jsonObject.optJSONObject("scanFeedback");
            if (scanFeedbackJson != null) {
                this.visualFeedbackConfig = new VisualFeedbackConfig(scanFeedbackJson, cutoutConfig.getCornerRadiusInDp());
            }
            cancelOnResult = jsonObject.optBoolean("cancelOnResult", cancelOnResult);
            setCancelOnResult(cancelOnResult);
            setDelayStartScanTime(scanViewPluginDelayStartScanTime);
        }

    }

    /**
     * True when a successful result should make the plugin stop the scanning.
     * Usually this means that the user observing the {@link AbstractBaseScanViewPlugin} will
     * not receive directly more than one result.
     *
     * @param cancelOnResult true when the {@link AbstractBaseScanViewPlugin} should stop after the
     *                       first result
     */
    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }


    /**
     * Stored in milliseconds.
     */
    public void setDelayStartScanTime(double delayStartScanTime) {
        this.delayStartScanTime = delayStartScanTime;
    }
    /**
     * @return the time to delay the start of the scan in seconds
     */
    public double getDelayStartScanTime() {
        // Converts the stored milliseconds to seconds. For example, 2000 gives 2.0, and NaN stays
        // NaN.
        return this.delayStartScanTime / 1000d;
    }

    /**
     * @return True when a successful result should make the plugin stop the scanning.
     * Usually this means that the user observing the {@link AbstractBaseScanViewPlugin} will
     * not receive directly more than one result.
     */
    public boolean isCancelOnResult() {
        return cancelOnResult;
    }

    public CutoutConfig getCutoutConfig() {
        return cutoutConfig;
    }

    public VisualFeedbackConfig getVisualFeedbackConfig() {
        return visualFeedbackConfig;
    }

    public void setVisualFeedbackConfig(VisualFeedbackConfig configUrl) {
        this.visualFeedbackConfig = configUrl;
    }
}
