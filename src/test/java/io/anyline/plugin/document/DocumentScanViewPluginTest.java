/*
 * Builds a laid-out ScanView from a JSON config with a document plug-in and registers a listener
 * that records every callback in the list heard. The tests then drive the plug-in by feeding it
 * the info keys, results and run skips the engine would send. They check that config values become
 * engine start variables and that these inputs move the scan state between PREVIEW, PICTURE,
 * CORNER_DETECTION and IMAGE_TRANSFORM. They also check that outlines are moved into view and
 * picture coordinates, and that shaking or a dark image keeps the state from reaching PICTURE.
 * Each test reads heard in arrival order, so an added or lost callback shifts every later check.
 */
package io.anyline.plugin.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;

import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.models.AnylineImage;

import io.anyline.plugin.ScanResult;
import io.anyline.view.AnylineWebView;
import io.anyline.view.ScanView;
import io.anyline.view.ScanViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DocumentScanViewPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();
    private ScanView scanView;
    private DocumentScanViewPlugin viewPlugin;
    private DocumentScanPlugin plugin;

    /**
     * Each callback adds its own marker. A bare DocumentError comes from a preview failure, while
     * picture and transform failures are prefixed strings, so the tests can tell them apart.
     */
    private final DocumentScanResultListener listener = new DocumentScanResultListener() {
        public void onResult(ScanResult<AnylineImage> result) {
            heard.add(result);
        }

        public boolean onDocumentOutlineDetected(List<PointF> outline, boolean valid) {
            heard.add(Arrays.asList("outline", outline, valid));
            return false;
        }

        public void onPreviewProcessingSuccess(AnylineImage preview) {
            heard.add("preview");
        }

        public void onPreviewProcessingFailure(DocumentScanViewPlugin.DocumentError error) {
            heard.add(error);
        }

        public void onPictureProcessingFailure(DocumentScanViewPlugin.DocumentError error) {
            heard.add("picture " + error);
        }

        public void onTakePictureSuccess() {
            heard.add("picture taken");
        }

        public void onTakePictureError(Throwable error) {
            heard.add(error);
        }

        public void onPictureTransformed(AnylineImage transformed) {
            heard.add("transformed");
        }

        public void onPictureTransformError(DocumentScanViewPlugin.DocumentError error) {
            heard.add("transform " + error);
        }

        public void onPictureCornersDetected(AnylineImage fullImage, List<PointF> corners) {
            heard.add(Arrays.asList("corners", corners));
        }
    };

    /**
     * A blank bitmap; the tests rely only on its width and height.
     */
    private static AnylineImage image(int width, int height) {
        return new AnylineImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    private static Square square() {
        // A 100 by 50 box with its top-left corner at (10, 10). It serves both as a detected
        // document and as the output of corner detection.
        return new Square(new Point(10, 10), new Point(110, 10), new Point(110, 60), new Point(10, 60));
    }

    @Before
    public void setUp() throws Exception {
        // The accepted ratio is 1.41 plus or minus 0.15, the output is capped at 1920 by 1080, and
        // the cutout is 600 wide with a 3:2 ratio.
        scanView = ScanViews.laidOut(context, new JSONObject("{\"viewPlugin\":{\"plugin\":{\"id\":\"DOC\","
                + "\"documentPlugin\":{\"documentRatios\":1.41,\"maxDocumentRatioDeviation\":0.15,"
                + "\"postProcessingEnabled\":true,\"maxOutputResolution\":{\"width\":1920,\"height\":1080}}},"
                + "\"cutoutConfig\":{\"width\":600,\"ratioFromSize\":{\"width\":3,\"height\":2}},"
                + "\"cancelOnResult\":false}}"));
        viewPlugin = (DocumentScanViewPlugin) scanView.getScanViewPlugin();
        plugin = (DocumentScanPlugin) viewPlugin.getScanPlugin();
        viewPlugin.addScanResultListener(listener);
    }

    @Test
    public void settingsReachThePlugin() {
        // A single ratio arrives as a one-element list, the integer width as a double, and the
        // true flag as 1.
        assertEquals(Arrays.asList(1.41), plugin.getAnylineController().getStartVariables().get("$documentRatios"));
        assertEquals(0.15, plugin.getAnylineController().getStartVariables().get("$maxDocumentRatioDeviation"));
        assertEquals(1920.0, plugin.getAnylineController().getStartVariables().get("$maxOutputResolutionWidth"));
        assertEquals(1, plugin.getAnylineController().getStartVariables().get("$postProcessingEnabled"));
        // Corner detection and transform each switch the plug-in into their own state. The outline
        // passed to transformPicture reaches the engine as $transformOutline.
        viewPlugin.triggerPictureCornerDetection();
        assertEquals(DocumentScanState.CORNER_DETECTION, plugin.getScanState());
        List<PointF> outline = Arrays.asList(new PointF(1, 2), new PointF(3, 4));
        viewPlugin.transformPicture(image(20, 10), outline);
        assertEquals(DocumentScanState.IMAGE_TRANSFORM, plugin.getScanState());
        assertEquals(outline, plugin.getAnylineController().getStartVariables().get("$transformOutline"));
    }

    @Test
    public void reportsEachStepAndMapsTheResultsOutline() throws Exception {
        // An outline found in the cutout image is shifted by the cutout's top-left corner onto the
        // visible view.
        Rect cutout = viewPlugin.getCutoutRectOnVisibleView();
        plugin.onInfo("$previewImage", image(64, 48));
        assertEquals("preview", heard.remove(0));
        plugin.onInfo("$square", square());
        plugin.onInfo("$documentShapeAndBrightnessValid", 1);
        // After both infos, the first entry is the outline report, with the square's (10, 10)
        // moved to (cutout.left + 10, cutout.top + 10).
        List<?> outline = (List<?>) heard.remove(0);
        assertEquals(new PointF(cutout.left + 10, cutout.top + 10), ((List<?>) outline.get(1)).get(0));
        // The view's third child is a web view, and the last script it was given names the plug-in
        // id in quotes.
        assertTrue(shadowOf((AnylineWebView) scanView.getChildAt(2)).getLastEvaluatedJavascript().contains("'DOC'"));
        // A valid document moves the state on to PICTURE.
        assertEquals(DocumentScanState.PICTURE, plugin.getScanState());

        plugin.onInfo("$takePictureSuccess", null);
        assertEquals("picture taken", heard.remove(0));
        plugin.onInfo("$fullImage", image(1280, 720));
        plugin.onInfo("$resizeWidth", 640);
        // The picture is 1280 wide and detection ran at 640, so the factor is 2: the corner (10,
        // 10) becomes (20, 20) and (110, 60) becomes (220, 120). The first image becomes the
        // result, 300 wide, and the state drops back to PREVIEW.
        plugin.onResult(image(300, 200), image(600, 400), 88);
        ScanResult<?> result = (ScanResult<?>) heard.remove(0);
        // the outline found at 640 is mapped onto the 1280-wide picture
        assertEquals(new PointF(20, 20), result.getOutline().get(0));
        assertEquals(new PointF(220, 120), result.getOutline().get(2));
        assertEquals(300, ((AnylineImage) result.getResult()).getWidth());
        assertEquals(DocumentScanState.PREVIEW, plugin.getScanState());

        plugin.onInfo("$transformedPicture", image(30, 20));
        assertEquals("transformed", heard.remove(0));
        viewPlugin.triggerPictureCornerDetection();
        // The finished corners are scaled like the result's outline, since the factor 2 from the
        // earlier infos still applies, so (10, 10) again becomes (20, 20).
        plugin.onInfo("$cornerDetectionFinished", square());
        assertEquals(new PointF(20, 20), ((List<?>) ((List<?>) heard.remove(0)).get(1)).get(0));
        // No other callback fired along the way.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void shakingAndDarknessKeepThePictureFromBeingTaken() throws Exception {
        // The listener is private, so the test reads it by reflection; renaming the field breaks
        // this test.
        Field field = DocumentScanViewPlugin.class.getDeclaredField("sensorListener");
        field.setAccessible(true);
        SensorEventListener sensor = (SensorEventListener) field.get(viewPlugin);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Four readings alternate x between 30 and 0 with gravity on z, and these swings are
        // reported as SHAKE_DETECTED through a preview failure.
        for (int i = 0; i < 4; i++) {
            sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i % 2 == 0 ? 30f : 0f, 0f, 9.81f}).build());
        }
        assertTrue(heard.contains(DocumentScanViewPlugin.DocumentError.SHAKE_DETECTED));
        // While shaking is detected, a valid document does not move the state to PICTURE.
        plugin.onInfo("$square", square());
        plugin.onInfo("$documentShapeAndBrightnessValid", 1);
        assertEquals(DocumentScanState.PREVIEW, plugin.getScanState());

        heard.clear();
        plugin.setSkipImages(false);
        viewPlugin.setMinBrightness(100);
        // A brightness of 50 is under the minimum of 100, so the valid report below still leaves
        // the state at PREVIEW.
        plugin.onInfo("$brightness", 50);
        plugin.onInfo("$documentShapeAndBrightnessValid", 1);
        assertEquals(DocumentScanState.PREVIEW, plugin.getScanState());
        // A skipped run in PREVIEW is reported as a bare IMAGE_TOO_DARK, the preview failure form,
        // even though the failure's message speaks of no document.
        plugin.onRunSkipped(new RunFailure(5001, "no document"));
        assertSame(DocumentScanViewPlugin.DocumentError.IMAGE_TOO_DARK, heard.get(heard.size() - 1));
        // At 150 the minimum is met and the state reaches PICTURE.
        plugin.onInfo("$brightness", 150);
        plugin.onInfo("$documentShapeAndBrightnessValid", 1);
        assertEquals(DocumentScanState.PICTURE, plugin.getScanState());
        // In PICTURE a skip goes to onPictureProcessingFailure, which the listener records with
        // the "picture " prefix.
        plugin.onRunSkipped(new RunFailure(5012, "too dark"));
        assertEquals("picture " + DocumentScanViewPlugin.DocumentError.IMAGE_TOO_DARK, heard.get(heard.size() - 1));
    }
}
