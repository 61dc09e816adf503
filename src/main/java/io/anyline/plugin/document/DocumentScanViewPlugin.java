package io.anyline.plugin.document;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Pair;

import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.util.NumUtil;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;
import io.anyline.plugin.ScanRunSkippedReason;
import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;
import io.anyline.view.ScanViewUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * This scan view plugin is a client controller for the {@link DocumentScanPlugin} plugin.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class DocumentScanViewPlugin extends AbstractScanViewPlugin {

    /**
     * Green color value in hex notation.
     */
    public static final String COLOR_GREEN = "#00E510";

    /**
     * Common ratios between the sides of a document.
     */
    public enum DocumentRatio {

        DIN_AX_LANDSCAPE(1.41), DIN_AX_PORTRAIT(0.707),

        COMPLIMENTS_SLIP_LANDSCAPE(2.12), COMPLIMENTS_SLIP_PORTRAIT(0.47),

        BUSINESS_CARD_LANDSCAPE(1.58), BUSINESS_CARD_PORTRAIT(0.633),

        LETTER_LANDSCAPE(1.296), LETTER_PORTRAIT(0.772);

        private final double ratio;

        DocumentRatio(double ratio) {
            this.ratio = ratio;
        }

        /**
         * @return The ratio value
         */
        public final double getRatio() {
            return ratio;
        }
    }

    /**
     * Document specific errors that can cause the document preview to fail or picture transformation to fail.
     */
    public enum DocumentError {
        /**
         * Constant indicating that no outline of the document was found.
         */
        DOCUMENT_OUTLINE_NOT_FOUND,
        /**
         * Constant indicating that the skew of the document is too high for it to be valid.
         */
        DOCUMENT_SKEW_TOO_HIGH,
        /**
         * This constant is currently not used.
         */
        GLARE_DETECTED,
        /**
         * Constant indicating that the brightness of the last frame was below the threshold.
         * You can change this threshold using {@link DocumentScanViewPlugin#setMinBrightness(float)}
         */
        IMAGE_TOO_DARK,
        /**
         * Constant indicating that the last image was not sharp enough.
         */
        DOCUMENT_NOT_SHARP,
        /**
         * Constant indicating that a shake was detected. Shakes are measured with a threshold of 3.2 over a
         * moving average of the changes of the combined x, y and z accelerometer readings.
         */
        SHAKE_DETECTED,
        /**
         * Constant indicating that the document deviates from its defined position.
         */
        DOCUMENT_BOUNDS_OUTSIDE_OF_TOLERANCE,
        /**
         * Constant indicating that the document ratio is not within its bounds
         */
        DOCUMENT_RATIO_OUTSIDE_OF_TOLERANCE,
        /**
         * Unknown error.
         */
        UNKNOWN
    }

    ;

    private static final String TAG2 = DocumentScanViewPlugin.class.getSimpleName();
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private DocumentScanPlugin documentPlugin;
    private DocumentNotifierListener notifierListener;

    private float magnitude;
    private float shakeLevel;
    private float previousMagnitude;

    private Float shakeSum = 0f;
    private ArrayDeque<Float> shakeHistory = new ArrayDeque<Float>(4);


    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Shake is only measured in PREVIEW, so picture taking and transformation are never
            // paused by movement.
            if (documentPlugin != null && documentPlugin.getScanState() == DocumentScanState.PREVIEW && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                previousMagnitude = magnitude;

                magnitude = (float) Math.sqrt(x * x + y * y + z * z);
                // The magnitude of a device at rest is about gravity (9.81), so delta measures
                // change in total acceleration, not its size; orientation changes that keep the
                // magnitude do not count as shake.
                float delta = Math.abs(magnitude - previousMagnitude);

                // decaying accumulation of magnitude changes
                shakeLevel = shakeLevel * 0.9f + delta;

                // Keeps a window of at most four levels, and shakeSum holds exactly their sum so
                // the mean needs no loop; removing from the sum before adding keeps the two in
                // step.
                if (shakeHistory.size() >= 4) {
                    shakeSum -= shakeHistory.removeFirst();
                }

                shakeHistory.add(shakeLevel);
                shakeSum += shakeLevel;

                // Averages over the current window size, which is 1 to 4 here, so the first
                // readings after start are not diluted by empty slots.
                if ((shakeSum / shakeHistory.size()) > 3.2f) {
                    // While shaking, frames are skipped instead of scanned, and each shaking
                    // reading reports SHAKE_DETECTED again; the next calm reading re-enables
                    // frames.
                    documentPlugin.setSkipImages(true);
                    reportDebugVariable("$shake", true);
                    reportErrorForState(DocumentError.SHAKE_DETECTED);
                } else {
                    documentPlugin.setSkipImages(false);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @SuppressWarnings("ConstantConditions")
    public DocumentScanViewPlugin(Context context, AbstractScanPlugin scanPlugin, ScanViewPluginConfig pluginConfig) {
        super(context, scanPlugin, pluginConfig);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        documentPlugin = (DocumentScanPlugin) scanPlugin;
    }

    public DocumentScanViewPlugin(Context context, String scanConfigJson, ScanViewPluginConfig pluginConfig, String licenseKey) {
        super(context, new DocumentScanPlugin(context, licenseKey, scanConfigJson), pluginConfig);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        documentPlugin = (DocumentScanPlugin) scanPlugin;
    }


    @Override
    public void start() {
        // The cancel-on-result flag must be pushed to the plugin before it starts, since results
        // check it to decide whether the camera is notified again.
        documentPlugin.setCancelOnResult(getScanViewPluginConfig().isCancelOnResult());
        super.start();
        // Seeding both magnitudes with gravity makes the first reading give a delta near zero
        // instead of about 9.81, which would falsely report a shake.
        magnitude = SensorManager.GRAVITY_EARTH;
        previousMagnitude = SensorManager.GRAVITY_EARTH;
        // The shakeHistory window and shakeSum start empty, so an earlier run's shaking is not
        // carried over.
        shakeHistory.clear();
        shakeSum = 0f;
        shakeLevel = 0f;
        // The listener is registered only after super.start(), and stop() unregisters before
        // super.stop(), so sensor callbacks do not reach the plugin outside a running scan.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(sensorListener);
        super.stop();
    }

    /**
     * Set the document ratios.
     * This allows you to define several ratios your documents can have.
     * Please use the {@link DocumentRatio} values.
     * E.g. {@link DocumentRatio#DIN_AX_LANDSCAPE}.
     *
     * @param ratios the ratios you want to allow as documents. This can be one or many.
     * @see DocumentScanViewPlugin#setMaxDocumentRatioDeviation(Double)
     */
    public void setDocumentRatios(Double... ratios) {
        if (documentPlugin != null) documentPlugin.setDocumentRatios(ratios);
    }

    /**
     * Sets the value for the document ratio deviation from the defined ratios in {@link #setDocumentRatios(Double...)}
     *
     * @param maxDeviation The max relative deviation
     */
    public void setMaxDocumentRatioDeviation(Double maxDeviation) {
        if (documentPlugin != null) documentPlugin.setMaxDocumentRatioDeviation(maxDeviation);
    }

    /**
     * Set the maximum resolution for the outputted document pictures.
     *
     * @param width  The maximum width of the output picture
     * @param height The maximum height of the output picture
     */
    public void setMaxDocumentOutputResolution(Double width, Double height) {
        if (documentPlugin != null) documentPlugin.setMaxDocumentOutputResolution(width, height);
    }

    /**
     * Set the minimum required brightness
     *
     * @param minBrightness the minimum brightness
     */
    public void setMinBrightness(float minBrightness) {
        // Unlike the other setters, this has no null check on the plugin.
        documentPlugin.setMinBrightness(minBrightness);
    }

    /**
     * Get a cloned AnylineImage of the current full camera image.
     * Do not forget to release this image after use, to free native memory.
     *
     * @return the cloned image
     */
    public AnylineImage getCurrentFullImage() {
        // Returns a clone that the caller owns and must release, or null when there is no full
        // image yet.
        return documentPlugin.getFullImage() != null ? documentPlugin.getFullImage().clone() : null;
    }

    /**
     * Creates a transformed picture of the document using the provided document outline.
     *
     * @param fullImage       the image taken
     * @param outlinePointsUI the document outline in UI dimensions
     *                        The result is returned via the DocumentScanResultListener
     */
    public void transformPicture(AnylineImage fullImage, List<PointF> outlinePointsUI) {
        if (documentPlugin == null) {
            throw new IllegalStateException("This cannot be used before initAnyline is called.");
        }
        documentPlugin.transformPicture(fullImage, outlinePointsUI);
    }


    /**
     * This enables or disables the post processing of the picture transformation.
     *
     * @param postProcessingEnabled True if post processing should be enabled when picture transformation is done, false otherwise
     */
    public void setPostProcessingEnabled(boolean postProcessingEnabled) {
        if (documentPlugin != null) {
            documentPlugin.setPostProcessingEnabled(postProcessingEnabled);
        }
    }

    /**
     * Checks whether post processing is enabled when picture transformation is done or not.
     * See {@link #setPostProcessingEnabled(boolean)}
     */
    public boolean getPostProcessingEnabled() {
        if (documentPlugin != null) {
            return documentPlugin.getPostProcessingEnabled();
        }
        return false;
    }

    /**
     * Call this to trigger the corner detection algorithm on the currently displayed full camera frame.
     * The result of that algorithm will be a proposal for the corners of the document in the picture. Call {@link #transformPicture(AnylineImage, List)}
     * on this picture and the outline afterwards to get a transformed document picture.
     */
    public void triggerPictureCornerDetection() {
        if (documentPlugin == null) {
            throw new IllegalStateException("This cannot be used before initAnyline is called.");
        }
        documentPlugin.triggerPictureCornerDetection();
    }


    @SuppressWarnings("unchecked")
    @Override
    public void setupListenersForScanView() {
        documentPlugin.getScanResultListeners();

        ScanResultListener<ScanResult<AnylineImage>> resultListener = new ScanResultListener<ScanResult<AnylineImage>>() {

            @Override
            public void onResult(ScanResult<AnylineImage> result) {
                // The result outline is mapped once onto the full frame; the plugin's result itself
                // stays as it is.
                List<PointF> documentOutlineUI = ScanViewUtil.transformOutlineToPointListRelativeToFullFrame(result.getFullImage(), result.getOutline(), 0, 0,
                        result.getFullImage(),
                        documentPlugin.getResizeWidth(), documentPlugin.getContourBorder()
                );

                ScanResult<AnylineImage> finalResult = new ScanResult<AnylineImage>("Document", documentOutlineUI, null,
                        result.getCutoutImage(), result.getFullImage(), result.getResult());

                // The final result reaches the document listeners through event 10.
                notifyListeners(PluginEvent.scanResult, finalResult);

                // When the scan keeps running after a result, the camera is notified to continue;
                // notifierListener must be set or this throws.
                if (!documentPlugin.isCancelOnResult()) {
                    notifierListener.notifyCamera();
                }
            }
        };

        scanPlugin.addScanResultListener(resultListener);

        ScanInfoListener infoListener = new ScanInfoListener() {
            @Override
            public void onInfo(ScanInfo info) {
                Object value = info.getValue();
                String key = info.getKey();


                // Outline feedback is only produced during PREVIEW.
                if (documentPlugin.getScanState() == DocumentScanState.PREVIEW) {

                    if ("$brightness".equals(key)) {
                        float brightness = NumUtil.asFloat(value);
                    }

                    Square docSquare = documentPlugin.getCurrentDocSquare();

                    // The corners are added in clockwise order from top left, which is the order
                    // the outline points are mapped and shown in.
                    if ("$documentShapeAndBrightnessValid".equals(key) && docSquare != null) {

                        int documentShapeValid = NumUtil.asInteger(value);

                        ArrayList<Point> points = new ArrayList<>(4);

                        points.add(docSquare.upLeft());
                        points.add(docSquare.upRight());
                        points.add(docSquare.downRight());
                        points.add(docSquare.downLeft());

                        List<PointF> outlineUI = ScanViewUtil.transformOutlineToPointListRelativeToRect(points,
                                documentPlugin.getResizeWidth(), documentPlugin.getContourBorder(), getCutoutRect().rectOnVisibleView
                        );

                        // The shape counts as valid only when the reported value is exactly 1.
                        boolean valid = documentShapeValid == 1;

                        for (Object listener : documentPlugin.getScanResultListeners()) {
                            if (listener instanceof DocumentScanResultListener) {
                                // A listener returning false leaves drawing to the notifier;
                                // returning true means it handled the outline itself.
                                if (!((DocumentScanResultListener) listener).onDocumentOutlineDetected(outlineUI, valid)) {
                                    notifierListener.notifyDrawDocumentFeedback(outlineUI);
                                }

                            }
                        }
                    }
                }

                if (("$previewImage".equals(key) && value instanceof AnylineImage)) {
                    notifyListeners(PluginEvent.previewSuccess, value);
                }

                if ("$cornerDetectionFinished".equals(key) && value instanceof Square) {

                    List<PointF> points = DocumentScanPlugin.pointsFromSquare((Square) value);

                    AnylineImage fullImage = documentPlugin.getFullImage();
                    List<PointF> documentOutline = ScanViewUtil.transformOutlineToPointListRelativeToFullFrame(fullImage, points, 0, 0,
                            documentPlugin.getFullImage(),
                            documentPlugin.getResizeWidth(), documentPlugin.getContourBorder()
                    );

                    // Listeners receive a clone they own, and the plugin's full image is released
                    // right after, so they must not keep a reference to the original.
                    AnylineImage imageClone = fullImage.clone();
                    Pair<AnylineImage, List<PointF>> cornerDetectionResult = new Pair<>(imageClone, documentOutline);
                    notifyListeners(PluginEvent.cornersDetected, cornerDetectionResult);
                    fullImage.release();
                } else if ("$takePictureSuccess".equals(key)) { // took a picture for transformation successfully
                    notifyListeners(PluginEvent.takePictureSuccess, null);
                } else if ("$takePictureError".equals(key) && value instanceof Throwable) { // took a picture for transformation in error
                    notifyListeners(PluginEvent.takePictureError, value);
                    // After a capture error the camera is notified so scanning can go on.
                    notifierListener.notifyCamera();
                } else if ("$takeCornerDetectionPictureSuccess".equals(key)) { // took a picture for corner detection

                } else if ("$transformedPicture".equals(key) && value instanceof AnylineImage) { // we have the transformed image
                    notifyListeners(PluginEvent.pictureTransformed, value);
                }

                // Every info value is passed on as a debug variable, whether or not a branch above
                // handled it.
                reportDebugVariable(key, value);
            }
        };

        scanPlugin.addScanInfoListener(infoListener);

        ScanRunSkippedListener skipListener = new ScanRunSkippedListener() {
            @Override
            public void onRunSkipped(ScanRunSkippedReason reason) {
                // Each known skip code maps to one document error; the error reaches listeners as
                // a preview, picture or transform failure depending on the current scan state.
                switch (reason.getCode()) {
                    case 5012:
                        reportErrorForState(DocumentError.IMAGE_TOO_DARK);
                        break;
                    case 5010:
                        reportErrorForState(DocumentError.DOCUMENT_SKEW_TOO_HIGH);
                        break;
                    case 5011:
                        reportErrorForState(DocumentError.DOCUMENT_NOT_SHARP);
                        break;
                    case 5019:
                        reportErrorForState(DocumentError.DOCUMENT_RATIO_OUTSIDE_OF_TOLERANCE);
                        break;
                    case 5020:
                        reportErrorForState(DocumentError.DOCUMENT_BOUNDS_OUTSIDE_OF_TOLERANCE);
                        break;
                    case 5009:
                    case 5001: {
                        // During corner detection, a run that finds no outline still reports
                        // corners from the current document square, so the caller always receives
                        // a proposal.
                        if (documentPlugin.getScanState() == DocumentScanState.CORNER_DETECTION) {
                            Square docSquare = documentPlugin.getCurrentDocSquare();
                            List<PointF> points = DocumentScanPlugin.pointsFromSquare(docSquare);

                            AnylineImage fullImage = documentPlugin.getFullImage();
                            List<PointF> documentOutline = ScanViewUtil.transformOutlineToPointListRelativeToFullFrame(fullImage, points, 0, 0,
                                    documentPlugin.getFullImage(),
                                    documentPlugin.getResizeWidth(), documentPlugin.getContourBorder()
                            );

                            AnylineImage imageClone = fullImage.clone();
                            Pair<AnylineImage, List<PointF>> cornerOutlineResult = new Pair<>(imageClone, documentOutline);
                            notifyListeners(PluginEvent.cornersDetected, cornerOutlineResult);
                            fullImage.release();
                            break;
                        }
                        // Outside corner detection, a missing outline is blamed on darkness when
                        // brightness is invalid, since the outline cannot be found in a dark
                        // frame.
                        if (!documentPlugin.isBrightnessValid()) {
                            reportErrorForState(DocumentError.IMAGE_TOO_DARK);
                        } else {
                            reportErrorForState(DocumentError.DOCUMENT_OUTLINE_NOT_FOUND);
                        }

                        break;
                    }
                    default: // remaining codes only count as errors while taking or transforming a picture
                        if (documentPlugin.getScanState() == DocumentScanState.PICTURE || documentPlugin.getScanState() == DocumentScanState.IMAGE_TRANSFORM) {
                            reportErrorForState(DocumentError.UNKNOWN);
                        }
                }
                documentPlugin.getScanState();
                reportDebugRunSkipped(new RunFailure(reason.getCode(), reason.getText()));
            }
        };
        scanPlugin.addScanRunSkippedListener(skipListener);
    }

    @SuppressWarnings({"unchecked"})
    private void notifyListeners(int event, Object... data) {
        for (Object listener : documentPlugin.getScanResultListeners()) {
            if (listener instanceof DocumentScanResultListener) {
                switch (event) {
                    case PluginEvent.previewSuccess:
                        ((DocumentScanResultListener) listener).onPreviewProcessingSuccess((AnylineImage) data[0]);
                        break;
                    case PluginEvent.previewFailure:
                        ((DocumentScanResultListener) listener).onPreviewProcessingFailure((DocumentError) data[0]);
                        break;
                    case PluginEvent.pictureFailure:
                        ((DocumentScanResultListener) listener).onPictureProcessingFailure((DocumentError) data[0]);
                        break;
                    case PluginEvent.takePictureSuccess:
                        ((DocumentScanResultListener) listener).onTakePictureSuccess();
                        break;
                    case PluginEvent.takePictureError:
                        ((DocumentScanResultListener) listener).onTakePictureError((Throwable) data[0]);
                        break;
                    case PluginEvent.pictureTransformed:
                        ((DocumentScanResultListener) listener).onPictureTransformed((AnylineImage) data[0]);
                        break;
                    case PluginEvent.pictureTransformError:
                        ((DocumentScanResultListener) listener).onPictureTransformError((DocumentError) data[0]);
                        break;
                    case PluginEvent.scanResult:
                        ((DocumentScanResultListener) listener).onResult((ScanResult<AnylineImage>) data[0]);
                        break;
                    case PluginEvent.cornersDetected:
                        Pair<AnylineImage, List<PointF>> pair = (Pair<AnylineImage, List<PointF>>) data[0];
                        ((DocumentScanResultListener) listener).onPictureCornersDetected(pair.first, pair.second);
                        break;
                }
            }
        }
    }

    // Errors in any state other than PREVIEW, PICTURE or IMAGE_TRANSFORM are dropped without
    // notice.
    private void reportErrorForState(DocumentScanViewPlugin.DocumentError error) {
        DocumentScanState scanState = documentPlugin.getScanState();
        if (scanState == DocumentScanState.PREVIEW) {
            notifyListeners(PluginEvent.previewFailure, error);
        } else if (scanState == DocumentScanState.PICTURE) {
            notifyListeners(PluginEvent.pictureFailure, error);
        } else if (scanState == DocumentScanState.IMAGE_TRANSFORM) {
            notifyListeners(PluginEvent.pictureTransformError, error);
        }
    }


    public void setDocumentNotifierListener(DocumentNotifierListener notifierListener) {
        this.notifierListener = notifierListener;
    }

    // Integer event codes used by notifyListeners; event 9 has no case there.
    static final class PluginEvent {

        public static final int previewSuccess = 1;
        public static final int previewFailure = 2;
        public static final int pictureFailure = 3;
        public static final int takePictureSuccess = 4;
        public static final int takePictureError = 5;
        public static final int pictureTransformed = 6;
        public static final int pictureTransformError = 7;
        public static final int cornersDetected = 8;

        public static final int extraEventNine = 9;
        public static final int scanResult = 10;

        private static final int[] eventValues = new int[]{
                previewSuccess, previewFailure, pictureFailure, takePictureSuccess,
                takePictureError, pictureTransformed, pictureTransformError, cornersDetected,
                extraEventNine, scanResult};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] getValues() {
            return eventValues.clone();
        }

        protected PluginEvent() {
        }
    }
}
