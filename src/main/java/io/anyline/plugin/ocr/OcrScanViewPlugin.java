package io.anyline.plugin.ocr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import at.bravalia.anyline.modules.ocr.AnylineOcrScanView;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.CutoutConfig;
import io.anyline.view.ScanViewPluginConfig;

import java.util.ArrayDeque;

/**
 * {@link AbstractScanViewPlugin} for an {@link OcrScanPlugin}.
 * <p/>
 */
public class OcrScanViewPlugin extends AbstractScanViewPlugin {

    private static final String ocrViewTag = AnylineOcrScanView.class.getSimpleName();

    private float currentAcceleration;
    private float previousAcceleration;
    private float shakeLevel;
    /**
     * Always equals the sum of the values in recentShakes, so the average needs no loop.
     */
    private Float shakeSum = 0.0f;
    /**
     * Holds at most the 4 most recent shake levels; the oldest is dropped before a fifth is added.
     */
    private ArrayDeque<Float> recentShakes = new ArrayDeque<Float>(4);

    private OcrScanPlugin ocrPlugin = null;

    /**
     * Instantiates a new {@link OcrScanViewPlugin} for a {@link OcrScanPlugin}.
     *
     * @param context                The {@link Context} hosting the scanviewplugin
     * @param plugin                 The {@link AbstractScanPlugin} for this {@link AbstractScanViewPlugin}
     * @param scanViewPluginConfig   the {@link ScanViewPluginConfig} for the UI
     */
    public OcrScanViewPlugin(Context context, AbstractScanPlugin plugin, ScanViewPluginConfig scanViewPluginConfig) {
        super(context, plugin, scanViewPluginConfig);
        ocrPlugin = (OcrScanPlugin) plugin;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        hostContext = context;
        configureCutout();
    }

    /**
     * Instantiates a new {@link OcrScanViewPlugin} for an {@link OcrScanPlugin}.
     *
     * @param context The {@link Context} hosting the scanviewplugin.
     * @param dataPath Folder for the tessdata.
     * @param ocrConfig The {@link AnylineOcrBaseConfig} for the {@link OcrScanPlugin}
     * @param scanViewPluginConfig config the {@link ScanViewPluginConfig} for the {@link OcrScanViewPlugin} containing the {@link CutoutConfig}
     * @param language    the tesseract databases language to be used
     */
    public OcrScanViewPlugin(Context context, String dataPath, AnylineOcrBaseConfig ocrConfig, ScanViewPluginConfig scanViewPluginConfig, String language) {
        super(context, new OcrScanPlugin(context, language, dataPath, ocrConfig), scanViewPluginConfig);
        ocrPlugin = (OcrScanPlugin) scanPlugin;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        hostContext = context;
        configureCutout();
    }

    /**
     * Set a new {@link AnylineOcrBaseConfig}.
     *
     * @param ocrConfig the new {@link AnylineOcrBaseConfig}
     */
    public void setAnylineOcrConfig(AnylineOcrBaseConfig ocrConfig) {
        if (scanPlugin != null) {
            ((OcrScanPlugin) scanPlugin).setAnylineOcrConfig(ocrConfig);
        }
    }

    /**
     * @return The {@link AnylineOcrBaseConfig} for the {@link AbstractScanPlugin}, or null if there is no plugin
     */
    public AnylineOcrBaseConfig getAnylineOcrConfig() {
        if (scanPlugin != null) {
            return ((OcrScanPlugin) scanPlugin).getAnylineOcrConfig();
        }
        return null;
    }

    /**
     * Copies the tessdata to a location.
     *
     * @param destinationPath the destination
     * @param language the tesseract databases language
     */
    public void copyTrainedData(String destinationPath, String language) {
        OcrScanPlugin.copyTrainedData(hostContext, destinationPath, language);
    }

    /**
     * Registers the accelerometer listener and starts the plugin.
     */
    @Override
    public void start() {
        // Both start at gravity so the first reading from a device at rest gives a delta near 0
        // instead of a jump of about 9.81.
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        previousAcceleration = SensorManager.GRAVITY_EARTH;
        // Reset on each start so decay from an earlier session does not carry over. The shake
        // window and its sum are not reset.
        shakeLevel = 0;
        // The listener is registered before the plugin starts, and stop() unregisters it only
        // after the plugin stops, so readings cover the whole scan.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        super.start();
    }

    /**
     * Stops the plugin and unregisters the accelerometer listener.
     */
    @Override
    public void stop() {
        super.stop();
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Shapes the cutout to the OCR config type: the ratio is always overwritten, while width and
     * the other sizes change only when the width is still 0 and the max width percent is 100.
     * Other config types, a null config or a null plugin leave the cutout untouched.
     */
    private void configureCutout() {
        if (scanPlugin != null) {
            AnylineOcrBaseConfig currentAnylineOcrConfig = ((OcrScanPlugin) scanPlugin).getAnylineOcrConfig();
            if (currentAnylineOcrConfig != null && currentAnylineOcrConfig instanceof AnylineVINConfig) {
                CutoutConfig cutoutConfig = getScanViewPluginConfig().getCutoutConfig();
                cutoutConfig.setRatio(6.88f);
                // A width of 0 with max width percent 100 counts as unset, so sizes the caller
                // gave are kept.
                if (cutoutConfig.getWidth() == 0 && cutoutConfig.getMaxWidthPercent() == 100) {
                    cutoutConfig.setWidth(720);
                }
            } else if (currentAnylineOcrConfig != null && currentAnylineOcrConfig instanceof AnylineContainerConfig) {
                CutoutConfig cutoutConfig = getScanViewPluginConfig().getCutoutConfig();
                if (((AnylineContainerConfig) currentAnylineOcrConfig).getScanMode().equals(AnylineContainerConfig.ContainerScanMode.VERTICAL)) {
                    if (cutoutConfig.getWidth() == 0 && cutoutConfig.getMaxWidthPercent() == 100) {
                        cutoutConfig.setWidth(144);
                    }
                    cutoutConfig.setRatio(0.2f);
                    ocrPlugin.setAnylineOcrConfig(currentAnylineOcrConfig);
                } else {
                    if (cutoutConfig.getWidth() == 0 && cutoutConfig.getMaxWidthPercent() == 100) {
                        cutoutConfig.setWidth(720);
                    }
                    cutoutConfig.setRatio(5.0f);
                    ocrPlugin.setAnylineOcrConfig(currentAnylineOcrConfig);
                }
            } else if (currentAnylineOcrConfig != null && currentAnylineOcrConfig instanceof AnylineTINConfig) {
                CutoutConfig cutoutConfig = getScanViewPluginConfig().getCutoutConfig();
                if (cutoutConfig.getWidth() == 0 && cutoutConfig.getMaxWidthPercent() == 100) {
                    cutoutConfig.setWidth(720);
                    // The percent limits change only together with the default width, never when
                    // the caller set a width.
                    cutoutConfig.setMaxHeightPercent(70);
                    cutoutConfig.setMaxWidthPercent(90);
                }
                cutoutConfig.setRatio(5.0f);
            } else if (currentAnylineOcrConfig != null && currentAnylineOcrConfig instanceof AnylineCattleTagConfig) {
                CutoutConfig cutoutConfig = getScanViewPluginConfig().getCutoutConfig();

                // Padding and percent limits apply only when the width is unset, as in the other
                // branches.
                if (cutoutConfig.getWidth() == 0 && cutoutConfig.getMaxWidthPercent() == 100) {
                    cutoutConfig.setWidth(720);
                    cutoutConfig.setMaxWidthPercent(80);
                    cutoutConfig.setMaxHeightPercent(80);
                    cutoutConfig.setCropPaddingX(60);
                    cutoutConfig.setCropPaddingY(60);
                }
                cutoutConfig.setRatio(1.0f);
            }
        }
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private Context hostContext;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public final void onSensorChanged(SensorEvent se) {
            // Readings are ignored while there is no plugin.
            if (scanPlugin == null) {
                return;
            }

            // Checked because this listener could be registered for other sensors too.
            if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = se.values[0];
                float y = se.values[1];
                float z = se.values[2];
                previousAcceleration = currentAcceleration;
                // The magnitude of the acceleration vector, independent of device orientation.
                currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = currentAcceleration - previousAcceleration;
                // A decaying sum: older motion fades by 10% per reading and new motion is added.
                // For example, a level of 2.0 and a delta of -1.0 give 2.0 * 0.9 + 1.0 = 2.8.
                shakeLevel = shakeLevel * 0.9f + Math.abs(delta);

                // Removing the oldest value from shakeSum here keeps the sum equal to the window
                // contents.
                if (recentShakes.size() >= 4)
                    shakeSum -= recentShakes.removeFirst();
                recentShakes.add(shakeLevel);
                shakeSum += shakeLevel;

                // Averages over the current window size, which is 1 to 4 values. With levels 2.8,
                // 3.0, 2.5 and 2.9 the sum is 11.2, the average is 2.8, and the threshold is
                // passed.
                if ((shakeSum / recentShakes.size()) > 2.7f) {
                    // the device is shaking too much for the camera to focus; nothing is done about it
                    String tag = ocrViewTag;
                }
            }
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
