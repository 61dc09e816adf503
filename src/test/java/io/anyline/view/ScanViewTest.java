/*
 * Checks the ScanView built from the VIN asset config: licence keys are refused and nothing can
 * start, camera, flash, plug-in, cutout and feedback settings come from the asset or from inline
 * JSON, and the cutout is placed on frame, surface and view by worked numbers. It also checks that
 * an automatic flash follows brightness readings and that engine infos turn into feedback drawn in
 * the web overlay. Laid-out views come from ScanViews at 1920 by 1080 pixels. Several tests pick
 * child views by index, so they rely on the order in which ScanView adds its children.
 */
package io.anyline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import at.bravalia.anyline.camera.CameraConfig;
import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ocr.AnylineVINConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;
import io.anyline.util.LicenseFeature;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {

    /**
     * Asset path of the VIN config, also used by ScanViewPluginListenersTest.
     */
    static final String CONFIG = "anyline/config/vin_config.json";

    private final Context context = RuntimeEnvironment.getApplication();

    static ScanView laidOutScanView(Context context) {
        return ScanViews.laidOut(context, CONFIG);
    }

    @Test
    public void refusesEveryLicenceKeyAndStartsNothing() {
        ScanView scanView = laidOutScanView(context);
        // Setting a key leaves the licence checker reporting no check at all, and the watermark
        // stays in place.
        scanView.setLicenseKey("any-key");
        assertFalse(CheckLicense.getInstance().wasChecked());
        // the watermark stays, placed under the cutout
        View last = scanView.getChildAt(scanView.getChildCount() - 1);
        assertTrue(last instanceof WatermarkView);
        Rect watermark = scanView.getWatermarkRect();
        // The watermark's top lies below the cutout's bottom on the view, so it is not drawn over
        // the scanning area.
        assertTrue(watermark.top > scanView.getScanViewPlugin().getCutoutRect().rectOnVisibleView.bottom);
        try {
            // start must throw with the message LicenseNotInitialized, and the engine must stay
            // stopped afterwards.
            scanView.start();
            fail("started without a licence");
        } catch (RuntimeException e) {
            assertEquals("LicenseNotInitialized", e.getMessage());
        }
        AbstractScanPlugin plugin = ((OcrScanViewPlugin) scanView.getScanViewPlugin()).getScanPlugin();
        assertFalse(plugin.getAnylineController().isRunning());
        try {
            // A licence feature check fails too, with the feature name in its message.
            new LicenseFeature("ID", "mrz").checkFeatureEnabled();
            fail("a feature was enabled");
        } catch (RuntimeException e) {
            assertEquals("Feature: mrz not enabled in your license", e.getMessage());
        }
    }

    @Test
    public void configuresTheViewFromAnAssetAndFromJson() throws Exception {
        ScanView scanView = new ScanView(context);
        scanView.init(CONFIG, null);
        // The preferred camera config mirrors the asset's camera block: 1280 wide preview, 1080
        // high picture, zoom gesture with a maximum ratio of 5.
        CameraConfig camera = scanView.getCameraView().getPreferredCameraConfig();
        assertEquals(1280, camera.getPreviewSize().getWidth());
        assertEquals(1080, camera.getHighResolutionPictureSize().getHeight());
        assertTrue(camera.isZoomGestureEnabled());
        assertEquals(5f, camera.getMaxZoomRatio(), 0);
        // Child 3 is the flash view when the config has a flash block.
        assertTrue(scanView.getChildAt(3) instanceof FlashView);
        OcrScanViewPlugin plugin = (OcrScanViewPlugin) scanView.getScanViewPlugin();
        assertEquals("VIN", plugin.getId());
        assertTrue(plugin.getAnylineOcrConfig() instanceof AnylineVINConfig);
        CutoutConfig cutout = plugin.getScanViewPluginConfig().getCutoutConfig();
        assertEquals(720, cutout.getWidth());
        assertEquals(80, cutout.getMaxWidthPercent());
        assertEquals(-20, cutout.getOffsetY());
        assertEquals(6.88f, cutout.getRatio(), 0.001);
        // The outer colour is ARGB with alpha 0x4C over black.
        assertEquals(0x4C000000, cutout.getOuterColor());
        assertEquals(CutoutConfig.CutoutAlignment.CENTER, cutout.getAlignment());
        VisualFeedbackConfig feedback = plugin.getScanViewPluginConfig().getVisualFeedbackConfig();
        assertEquals(VisualFeedbackConfig.FeedbackStyle.CONTOUR_RECT, feedback.getFeedbackStyle());
        assertTrue(feedback.isBeepOnResult());

        // Flash mode none leaves no FlashView as the last child, and ratioFromSize 2 by 1 gives a
        // ratio of 2.
        JSONObject json = new JSONObject("{\"flash\":{\"mode\":\"none\"},\"viewPlugin\":{\"plugin\":"
                + "{\"id\":\"meter\",\"meterPlugin\":{\"scanMode\":\"DIGITAL_METER\"}},"
                + "\"cutoutConfig\":{\"alignment\":\"top\",\"ratioFromSize\":{\"width\":2,\"height\":1}}}}");
        ScanView fromJson = new ScanView(context);
        fromJson.init(json, null);
        assertEquals("meter", fromJson.getScanViewPlugin().getId());
        assertFalse(fromJson.getChildAt(fromJson.getChildCount() - 1) instanceof FlashView);
        // without a scanFeedback object the default feedback applies
        assertNotNull(fromJson.getScanViewPluginConfig().getVisualFeedbackConfig());
        assertEquals(2f, fromJson.getScanViewPluginConfig().getCutoutConfig().getRatio(), 0);
    }

    @Test
    public void placesTheCutoutOnTheImageAndTheView() {
        // Width 720 and ratio 4 give a cutout 180 high; centred on a 1280 by 720 frame it spans
        // 280 to 1000 and 270 to 450, and on the 1920 by 1080 view, 1.5 times the frame, 420 to
        // 1500 and 405 to 675.
        CutoutConfig config = new CutoutConfig();
        config.setWidth(720);
        config.setRatio(4f);
        CutoutRect cutout = new CutoutRect(context, config);
        cutout.calcCutOutAndImageCropBounds(1280, 720, 1920, 1080, 1.5f);
        assertEquals(new Rect(280, 270, 1000, 450), cutout.rectOnImage);
        assertEquals(new RectF(420, 405, 1500, 675), cutout.rectOnSurface);
        assertEquals(new Rect(420, 405, 1500, 675), cutout.rectOnVisibleView);

        // Top alignment with an 11 pixel crop padding: on the view the cutout fills the whole
        // width of 1080 and is 270 high; on the image it is 698 wide, 720 less 11 on each side,
        // and 180 high, which is 270 divided by 1.5.
        config.setAlignment(CutoutConfig.CutoutAlignment.TOP);
        config.setCropPaddingX(11);
        cutout = new CutoutRect(context, config);
        // a view narrower than the frame: the frame is cropped on both sides
        cutout.calcCutOutAndImageCropBounds(1280, 720, 1080, 1080, 1.5f);
        assertEquals(new Rect(292, 0, 990, 180), cutout.rectOnImage);
        assertEquals(new Rect(0, 0, 1080, 270), cutout.rectOnVisibleView);

        // Numbers for the third: the cutout is 1080 by 270 on the view, leaving 810 of the 1080
        // height free, and a third of that is 270.
        config.setAlignment(CutoutConfig.CutoutAlignment.TOP_HALF);
        cutout = new CutoutRect(context, config);
        // a view lower than the frame: the cutout sits a third of the free height down the view
        cutout.calcCutOutAndImageCropBounds(1280, 960, 1920, 1080, 1.5f);
        assertEquals(270, cutout.rectOnVisibleView.top);

        // The outline lists the four corners of a 4 by 4 rect at (1, 2) clockwise from the top
        // left.
        assertEquals(Arrays.asList(new Point(1, 2), new Point(5, 2), new Point(5, 6), new Point(1, 6)),
                ScanViewUtil.objectToOutline(new org.opencv.core.Rect(1, 2, 4, 4)));
        assertEquals(new Rect(-2, 5, 8, 15), ScanViewUtil.getViewRectFromFrameRect(new Rect(1, 8, 11, 18), 2, 2, 1.5f));
    }

    @Test
    public void switchesAnAutoFlashByTheBrightness() {
        // Four dark readings of 10 leave the flash off and the fifth turns it on, in the view and
        // in the camera controller, with TOO_DARK feedback; five bright readings of 250 turn it
        // off again.
        ScanView scanView = laidOutScanView(context);
        FlashView flash = (FlashView) scanView.getChildAt(3);
        for (int i = 0; i < 4; i++) {
            scanView.calculateBrightnessCount(10);
        }
        assertFalse(flash.isFlashOn());
        scanView.calculateBrightnessCount(10);
        assertTrue(flash.isFlashOn());
        assertTrue(scanView.getCameraView().getCameraController().isFlashOn());
        assertEquals(BrightnessHelper.BrightnessFeedback.TOO_DARK, scanView.getBrightnessFeedBack());
        for (int i = 0; i < 5; i++) {
            scanView.calculateBrightnessCount(250);
        }
        assertFalse(flash.isFlashOn());
        // a manual flash is left alone
        flash.setAutoModeEnabled(false);
        for (int i = 0; i < 5; i++) {
            scanView.calculateBrightnessCount(10);
        }
        assertFalse(flash.isFlashOn());
    }

    @Test
    public void drawsTheFeedbackOfARunningPlugin() {
        ScanView scanView = laidOutScanView(context);
        // Child 2 is the web overlay that draws the feedback as JavaScript.
        AnylineWebView overlay = (AnylineWebView) scanView.getChildAt(2);
        AbstractScanPlugin plugin = ((OcrScanViewPlugin) scanView.getScanViewPlugin()).getScanPlugin();
        Rect cutout = scanView.getScanViewPlugin().getCutoutRect().rectOnVisibleView;

        // The contour spans x 10 to 30 and y 20 to 40; the expected box starts 15 right of and 30
        // below the cutout's corner and is 30 by 30, so each length is scaled by 1.5 from frame to
        // view.
        Vector_Contour contours = new Vector_Contour();
        contours.add(Arrays.asList(new Point(10, 20), new Point(30, 20), new Point(30, 40)));
        plugin.onInfo("$contours", contours);
        String expected = "publish('updateFeedback', {'VIN': [ {y:" + (float) (cutout.top + 30) + ", x:"
                + (float) (cutout.left + 15) + ", width:30.0, height:30.0}] });";
        assertEquals(expected, shadowOf(overlay).getLastEvaluatedJavascript());

        // a frame 1280 wide scanned at 640: the engine's points count twice
        plugin.onInfo("$image", new at.bravalia.anyline.models.AnylineImage(
                android.graphics.Bitmap.createBitmap(1280, 720, android.graphics.Bitmap.Config.ARGB_8888)));
        plugin.onInfo("$resizeWidth", 640);
        assertEquals(2f, overlay.resizeScale, 0);

        // The square's first point (0, 0) must land on the cutout's top-left corner on the view.
        plugin.onInfo("$square", new Square(new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10)));
        assertTrue(shadowOf(overlay).getLastEvaluatedJavascript().startsWith(
                "publish('updateFeedback', { 'VIN': [{ points: [[" + (float) cutout.left + "," + (float) cutout.top + "],"));

        // The text rect is expected at 15 right of and 15 below the cutout's corner, which matches
        // its origin moved by the crop rect's 5, times the resize scale of 2 and the 1.5 view
        // scale.
        plugin.onInfo("$cropRect", new org.opencv.core.Rect(5, 5, 100, 20));
        plugin.onInfo("$textRect", new org.opencv.core.Rect(0, 0, 10, 10));
        assertTrue(shadowOf(overlay).getLastEvaluatedJavascript().contains(
                "[" + (float) (cutout.left + 15) + "," + (float) (cutout.top + 15) + "]"));
    }
}
