/*
 * Hosts a camera preview, a white blink overlay, a web view that draws the cutout and scan
 * feedback, an optional flash control and a watermark, and ties them all to one scan plugin.
 * Configuration flows from a JSON object or asset file into a view config, which is applied to the
 * camera and flash. It also flows into a plugin that reads frames from the camera view and reports
 * UI changes back through this view's listener methods. start() checks the license state, then
 * starts brightness sampling, opens the camera and starts the plugin. On layout and on cutout
 * events the plugin computes cutout and crop bounds, which are pushed to the camera, its focus
 * region, the web view and the watermark.
 */
package io.anyline.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.camera.CameraConfig;
import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.CameraController2;
import at.bravalia.anyline.camera.CameraFeatures2;
import at.bravalia.anyline.camera.CameraOpenListener;
import at.bravalia.anyline.camera.CameraSize;
import at.bravalia.anyline.camera.CameraView;
import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.core.ArgumentException;
import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.LicenseException;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.core.Vector_SevenSegmentContour;
import at.bravalia.anyline.core.exception_error_codes;
import at.bravalia.anyline.modules.LicenseExpirationHelper;
import at.bravalia.anyline.reporter.ReportingService;
import at.bravalia.anyline.util.AssetUtil;

import io.anyline.plugin.document.DocumentNotifierListener;
import io.anyline.plugin.document.DocumentScanViewPlugin;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ScanView extends ViewGroup implements DocumentNotifierListener, UIChangeListener {

    private BaseScanViewConfig scanViewConfig;
    private final CameraView cameraView;
    private final View blinkView;
    private FlashView flashView;

    private AbstractBaseScanViewPlugin scanViewPlugin;
    private ScanViewPluginConfig scanViewPluginConfig;
    /**
     * Set by start() so that the next layout pass recomputes the cutout once the camera settings
     * exist.
     */
    private boolean cutoutUpdatePending = true;
    /**
     * View-space bounds of the watermark; null when no watermark is shown.
     */
    private Rect watermarkRect = null;
    /**
     * True until the license expiration dialog has been shown once.
     */
    private boolean licenseExpirationShown = true;
    /**
     * Guards the plugin start in startCameraAndPlugin().
     */
    protected final Object lock = new Object();
    private volatile long lastEventTime = 0;
    /**
     * Scale passed to the web view when drawing contours and feedback; updated by onCutoutChanged
     * and onScaleUpdate.
     */
    private float scale = 1f;
    /**
     * Crop rectangle reset by updateCutoutView and set by the plugin through onCropRectUpdate;
     * drawFeedback receives it with Rect and Square feedback.
     */
    public org.opencv.core.Rect cropRect = null;
    /**
     * Bound to the main looper so web view work posted from initWebView runs on the UI thread
     * whatever thread calls it.
     */
    private Handler uiHandler;
    private BrightnessHelper brightnessHelper;
    private String licenseKey;


    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the children in a fixed order: blink view, then camera view, then web view. A flash
     * view is later inserted at index 3 and a watermark appended last, and onMeasure and onLayout
     * rely on this order.
     */
    public ScanView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cameraView = new CameraView(context);

        blinkView = new View(getContext());
        blinkView.setVisibility(View.INVISIBLE);
        blinkView.setBackgroundColor(Color.WHITE);
        addView(blinkView);
        // In the layout editor only the blink view exists; the handler, camera view child, web
        // view and brightness helper are never set up.
        if (isInEditMode()) {
            return;
        }

        uiHandler = new Handler(Looper.getMainLooper());
        scanViewPluginConfig = new ScanViewPluginConfig();

        if(spectrumWebView==null){
            spectrumWebView = new AnylineWebView(getContext());
        }

        addView(cameraView);

        final CameraController cameraController = cameraView.getCameraController();
        cameraController.setCameraControllerListener(new CameraController.CameraControllerListener() {
            @Override
            public void onCameraOpened() {
                // report camera features once
                if (ReportingService.getInstance(context).isCameraFeatureReportingRequired()) {
                    if (cameraController instanceof CameraController2) {
                        try {
                            ReportingService.getInstance(context).reportCameraFeatures(CameraFeatures2.getForAllCameras(context));
                        } catch (Exception e) {
                            ReportingService.getInstance(context).reportCameraFeatures(cameraController.getCameraFeatures());
                        }
                    } else {
                        ReportingService.getInstance(context).reportCameraFeatures(cameraController.getCameraFeatures());
                    }

                }
                // The flash view gets the controller only after the camera has opened, so its
                // flash calls act on an open camera.
                if (flashView != null) {
                    flashView.setCameraController(cameraController);
                }
            }
        });
        spectrumWebView.setCameraController(cameraController);

        cameraView.bringToFront();

        addView(spectrumWebView);

        brightnessHelper = new BrightnessHelper(new BrightnessHelper.BrightnessListener() {
            @Override
            public void onBrightnessFeedback(BrightnessHelper.BrightnessFeedback feedback) {
                // Brightness feedback is ignored without a flash view. Only TOO_BRIGHT and
                // TOO_DARK are handled, and setFlashOnIfAuto is given false or true so the flash
                // changes only in auto mode.
                if (flashView == null) {
                    return;
                }
                switch (feedback) {

                    case TOO_BRIGHT:
                        flashView.setFlashOnIfAuto(false);
                        break;

                    case TOO_DARK:
                        flashView.setFlashOnIfAuto(true);
                        break;
                }

            }
        });
    }

    /**
     * @param assetFileName filename of the oml file in the app's assets folder.
     */
    public void setScanConfig(String assetFileName) {
        // A RuntimeException is logged and rethrown wrapped, an IOException from reading the asset
        // is rethrown wrapped, and any other checked exception is printed and swallowed. The
        // plugin id passed on is null.
        try {

            JSONObject jsonObject = AssetUtil.getAnylineAssetsJson(getContext(), assetFileName);
            initComposite(jsonObject, null);

        } catch (RuntimeException e) {
            Log.d(at.bravalia.anyline.camera.AnylineViewConfig.TAG, "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);

        } catch (IOException e) {
            throw new RuntimeException(new RuntimeException(e));

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void setScanConfig(JSONObject jsonObject, String pluginId) {
        // init rethrows runtime failures, but the catch below takes those as well, so this
        // overload never throws an Exception and only prints the failure.
        try {
            init(jsonObject, pluginId);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Set all settings made on a {@link BaseScanViewConfig}.
     *
     * @param scanViewConfig the config to use
     * @see BaseScanViewConfig
     */
    public void setScanViewConfig(final BaseScanViewConfig scanViewConfig) {
        // Copies every camera preference into the camera view's preferred config, so the values
        // apply when the camera is opened. The crop gravity set here can be replaced by
        // setScanViewPlugin according to the cutout alignment.
        this.scanViewConfig = scanViewConfig;
        // camera settings
        ScanViewCameraConfig cameraConfig = scanViewConfig.getScanViewCameraConfig();
        CameraConfig camera = cameraView.getPreferredCameraConfig();
        camera.setPreviewSize(new CameraSize(cameraConfig.getPreferredPreviewWidth(), cameraConfig.getPreferredPreviewHeight()));
        camera.setHighResolutionPictureSize(new CameraSize(cameraConfig.getPreferredPictureWidth(), cameraConfig.getPreferredPictureHeight()));
        camera.setZoomGestureEnabled(cameraConfig.isZoomGestureEnabled());
        camera.setZoomRatio(cameraConfig.getZoomRatio());
        camera.setMaxZoomRatio(cameraConfig.getMaxZoomRatio());
        camera.setFocalLength(cameraConfig.getFocalLength());
        camera.setMaxFocalLength(cameraConfig.getMaxFocalLength());
        camera.setLensFacing(cameraConfig.getDefaultLensFacing());
        camera.setFallbackLensFacings(cameraConfig.getFallbackLensFacings());

        cameraView.setPreviewCropGravity(scanViewConfig.getPreviewAlignment());

        // flash settings
        FlashViewConfig flashViewConfig = scanViewConfig.getFlashViewConfig();
        // With mode NONE an existing flash view is removed. Otherwise a flash view is created
        // once, hidden, and inserted at index 3, above the web view and below a watermark that
        // must stay last; auto mode is on only for AUTO.
        if (flashViewConfig.getMode() != FlashViewConfig.FlashMode.NONE) {
            if (flashView == null) {
                flashView = new FlashView(getContext(), flashViewConfig);
                flashView.setVisibility(View.INVISIBLE);
                addView(flashView, 3);
            }

            flashView.setAutoModeEnabled(flashViewConfig.getMode() == FlashViewConfig.FlashMode.AUTO);

        } else if (flashView != null) {
            removeView(flashView);
            flashView = null;
        }

    }

    /**
     * Set the {@link AbstractBaseScanViewPlugin} and start the necessary procedures.
     *
     * @param scanViewPlugin the plugin to use
     */
    public void setScanViewPlugin(AbstractBaseScanViewPlugin scanViewPlugin) {
        // Wires the plugin to this view: it sends UI changes here, reads frames from the camera
        // view, and, for document plugins, also reports document outlines here.
        this.scanViewPlugin = scanViewPlugin;
        scanViewPluginConfig = scanViewPlugin.getScanViewPluginConfig();

        scanViewPlugin.setCancelOnResult(scanViewPluginConfig.isCancelOnResult());
        scanViewPlugin.addUIConfigChangedListener(this);
        scanViewPlugin.setImageProvider(cameraView);
        scanViewPlugin.setupListenersForScanView();

        if (scanViewPlugin instanceof DocumentScanViewPlugin) {
            DocumentScanViewPlugin plugin = (DocumentScanViewPlugin) scanViewPlugin;
            plugin.setDocumentNotifierListener(this);
        }

        CutoutConfig cutoutConfig = scanViewPlugin.getCutoutRect().getCutoutConfig();
        // The cutout alignment picks the preview crop gravity: TOP gives 1, BOTTOM gives 2 and the
        // three middle alignments give 0. This overrides the preview alignment from
        // setScanViewConfig.
        switch (cutoutConfig.getAlignment()) {

            case TOP:
                cameraView.setPreviewCropGravity(1);
                break;

            case TOP_HALF:
            case CENTER:
            case BOTTOM_HALF:
                cameraView.setPreviewCropGravity(0);
                break;

            case BOTTOM:
                cameraView.setPreviewCropGravity(2);
                break;


        }

    }

    public AbstractBaseScanViewPlugin getScanViewPlugin() {
        return scanViewPlugin;
    }


    /**
     * Starts the brightness measurement and opens the camera asynchronously.
     */
    private void startCameraAndPlugin() {
        // The brightness helper is null only in edit mode. The camera opens asynchronously, so the
        // plugin is started before the camera is necessarily ready.
        if (brightnessHelper != null) {
            brightnessHelper.start(getContext());
        }

        cameraView.openCameraInBackground();

        synchronized (lock) {
            if (scanViewPlugin != null) {
                scanViewPlugin.start();
            }
        }
    }


    public BrightnessHelper.BrightnessFeedback getBrightnessFeedBack() {
        return brightnessHelper.getBrightnessFeedback();
    }

    protected List<PointF> getViewRelativePointListFromCutoutRelativeObject(Object rect) {
        // Converts a plugin shape to an outline and lets the web view map it from cutout space to
        // view space. Returns null when there is no web view.
        if (spectrumWebView != null) {
            List<org.opencv.core.Point> points = ScanViewUtil.objectToOutline(rect);
            return spectrumWebView.getViewRelativePointListFromCutoutRelativeShape(ScanViewUtil.openCvPointListToPointFList(points));
        }
        return null;
    }

    /**
     * Start the {@link AbstractBaseScanViewPlugin}s necessary procedures to scan
     */
    public void start() {
        // Forces the next layout pass to recompute the cutout for this run.
        cutoutUpdatePending = true;

        if (scanViewPlugin != null) {

            // Without a checked licence, nothing starts and the licence exception below is thrown.
            if (CheckLicense.getInstance().wasChecked()) {

                // If the license asks for a pop-up, the dialog is shown once per view and scanning
                // starts only from the first listener. The second listener opens the pricing page
                // without starting.
                if (CheckLicense.getInstance().showPopUp() && licenseExpirationShown) {
                    licenseExpirationShown = false;
                    LicenseExpirationHelper.showExpirationDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCameraAndPlugin();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LicenseExpirationHelper.showPricingPage(getContext());
                        }
                    });
                } else {
                    startCameraAndPlugin();
                }
                return;
            }
        }

        // Reached only when no plugin is set or the license was not checked; a missing plugin is
        // reported first.
        if (scanViewPlugin == null) {
            throw new RuntimeException("Plugin was not initialized");
        }
        LicenseException exception = new LicenseException(exception_error_codes.LicenseNotInitialized.swigValue(), exception_error_codes.LicenseNotInitialized.toString());
        throw new RuntimeException(exception.reason());

    }

    /**
     * Stop the {@link AbstractBaseScanViewPlugin}. Scanning is no longer possible without another
     * call to this {@link #start()}.
     */
    public void stop() {
        // Requires a plugin to have been set; with none the call fails with a
        // NullPointerException. The camera is not released here.
        scanViewPlugin.stop();
        if (brightnessHelper != null) {
            brightnessHelper.stop();
        }
    }

    /**
     * Get the ImageProvider, so that you can add this to an AnylineImageView.
     */
    public ImageProvider getImageProvider() {
        return cameraView;
    }

    /**
     * Release the camera asynchronously.
     */
    public void releaseCameraInBackground() {
        cameraView.releaseCameraInBackground();
    }

    public void releaseCamera() {
        cameraView.releaseCamera();
    }

    /**
     * forwarding camera open listener to {@link #cameraView}
     *
     * @param listener listener to forward
     */
    public void setCameraOpenListener(CameraOpenListener listener) {
        cameraView.setCameraOpenListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure all children as if they were as big as the incoming measure specs.
        // this works for all current children, as they are all supposed to always cover the entire screen
        // and might need to be updated if this changes in the future.
        cameraView.measure(widthMeasureSpec, heightMeasureSpec);
        if (flashView != null) {
            flashView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The watermark, when present, is always the last child, because updateWatermark appends
        // it and the flash view is inserted at a fixed index below it.
        final View watermarkView = getChildAt(getChildCount() - 1);
        if (watermarkView instanceof WatermarkView) {
            watermarkView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The camera view fills the whole view. The blink overlay and the watermark use the camera
        // view's own layout bounds, which can differ from this view's bounds.
        final int width = r - l;
        final int height = b - t;
        cameraView.layout(0, 0, width, height);
        blinkView.layout(cameraView.layoutLeft, cameraView.layoutTop,
                cameraView.layoutRight, cameraView.layoutBottom);
        final View watermarkView = super.getChildAt(super.getChildCount() - 1);
        if (watermarkView instanceof WatermarkView) {
            watermarkView.layout(cameraView.layoutLeft, cameraView.layoutTop,
                    cameraView.layoutRight, cameraView.layoutBottom);
        }

        // The cutout is computed only once camera settings exist. Setting the flag to changed
        // keeps it pending after a pass where the bounds moved, so the next pass recomputes it; an
        // unchanged pass clears it.
        if (cutoutUpdatePending && cameraView.getSettings() != null) {
            updateCutoutView();
            cutoutUpdatePending = changed;
        }

        // The web view gets new layout parameters and the flash view is laid out only when the
        // bounds changed.
        if (changed) {
            if (spectrumWebView != null) {
                spectrumWebView.setLayoutParam(l, t, r, b);
            }
            if (flashView != null) {
                flashView.layout(0, 0, width, height);
            }
        }
    }

    /**
     * update the cutout view according to the current preview size, scanner type
     * and current settings.
     */
    public void updateCutoutView() {
        // Without a known frame size or a plugin, nothing can be mapped, and the previous cutout
        // stays in place.
        if (cameraView.getFrameWidth() == 0 || cameraView.getFrameHeight() == 0) {
            return;
        }

        if(scanViewPlugin == null) {
            return;
        }
        cropRect = null;

        int width = getWidth();
        int height = getHeight();
        if (width != 0 && height != 0 && cameraView.getFrameWidth() != 0 && cameraView.getFrameHeight() != 0) {
            // The plugin derives the cutout on the view, surface and image from the frame size,
            // the view size and the camera scale.
            scanViewPlugin.calcCutOutAndImageCropBounds(getContext(), cameraView.getFrameWidth(), cameraView.getFrameHeight(), width, height, cameraView.getScale());
        }

        spectrumWebView.setVisualFeedbackConfig(scanViewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig());

        // Posting lets the web view reload and the watermark update run after this pass, on the UI
        // thread, using the cutout just computed.
        this.post(new Runnable() {
            @Override
            public void run() {
                updateCutoutViewToPreCalculatedRect();
            }
        });
        CutoutRect cutoutRect = scanViewPlugin.getCutoutRect();
        spectrumWebView.setCutoutInfo(cutoutRect.rectOnVisibleView, cameraView.getScale(), cutoutRect.getCutoutCropOffsetOnViewX(), cutoutRect.getCutoutCropOffsetOnViewY());

        if(cutoutRect != null){
            cameraView.setImageCropBounds(cutoutRect.rectOnImage.left, cutoutRect.rectOnImage.top, cutoutRect.rectOnImage.width(), cutoutRect.rectOnImage.height(), false);
            cameraView.setRectOnVisibleView(cutoutRect.rectOnVisibleView);
            // The focus region uses the scaled frame size; for example, a 1280x720 frame at scale
            // 1.5 gives 1920x1080.
            cameraView.getCameraController().setFocusRegionToCutout(getContext(), cutoutRect.rectOnSurface, cameraView.getFrameWidth() * cameraView.getScale(), cameraView.getFrameHeight() * cameraView.getScale());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return cameraView.onTouchEvent(event);
    }

    /**
     * Re-initializes the web view and the watermark for the current cutout.
     */
    protected void updateCutoutViewToPreCalculatedRect() {
        if(scanViewPlugin == null) {
            return;
        }
        initWebView();
        updateWatermark();
    }

    public void initWebView() {
        final CutoutRect cutoutRect = scanViewPlugin.getCutoutRect();
        // Only the RECT cutout style loads the web UI. The client is set before loadUrl so that
        // initConfig runs only after the page has finished loading.
        if (cutoutRect.getCutoutConfig().getStyle() == CutoutConfig.CutoutStyle.RECT && spectrumWebView != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    spectrumWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            spectrumWebView.initConfig(cutoutRect, scanViewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig(), scanViewPlugin.getId());
                            // The delay comes from getDelayStartScanTime in seconds. A NaN or zero
                            // value means no delayed start.
                            double delayTime = scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime();
                            if(!Double.isNaN(delayTime) && delayTime!=0.0 ){
                                delayScanTime();
                            }
                        }
                    });

                    spectrumWebView.loadUrl("file:///android_asset/anyline/ui/index.html");
                }
            };

            uiHandler.post(runnable);
        }

    }

    public void drawShape(List<PointF> documentOutline) {
        spectrumWebView.drawDocument(documentOutline, scanViewPlugin.getId());
    }


    /**
     * When the license was checked and needs no watermark, any watermark child is removed and its
     * rect cleared. Otherwise, including before any license check, the watermark is created or
     * reused and placed on the cutout.
     */
    private void updateWatermark() {

        if (CheckLicense.getInstance().wasChecked() && !CheckLicense.getInstance().showWatermark()) {
            if (CheckLicense.getInstance().wasChecked() && !CheckLicense.getInstance().showWatermark()) {
                final View watermarkView = getChildAt(getChildCount() - 1);
                if (watermarkView instanceof WatermarkView) {
                    super.removeView(watermarkView);
                }
                watermarkRect = null;
            }

        } else {
            // Requires a plugin. Nothing happens until the plugin has a surface rect for its
            // cutout.
            CutoutRect cutoutRect = scanViewPlugin.getCutoutRect();
            if (cutoutRect != null && cutoutRect.rectOnSurface != null) {
                View child = getChildAt(getChildCount() - 1);
                if (!(child instanceof WatermarkView)) {
                    child = new WatermarkView(getContext());
                    addView(child);
                }

                WatermarkView watermarkView = (WatermarkView) child;
                watermarkView.updatePosition(cutoutRect.rectOnSurface, this);
                // The watermark's frame rect is turned into view coordinates using the cutout's
                // image offset and the camera scale, and then exposed through getWatermarkRect.
                watermarkRect = ScanViewUtil.getViewRectFromFrameRect(watermarkView.getFrameRect(), cutoutRect.imageOffsetX, cutoutRect.imageOffsetY, cameraView.getScale());
            }
        }

    }

    /**
     * Plays a short blinking animation over the complete preview.
     */
    public void startBlinkAnimation() {
        // The hiding runnable is queued on the blink view, so the white overlay stays visible only
        // until the main thread handles that message.
        blinkView.setVisibility(View.VISIBLE);
        blinkView.post(new Runnable() {
            @Override
            public void run() {
                blinkView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Get access to the {@link CameraView}. This is not necessary in most cases, but can be useful
     * for advanced applications.
     *
     * @return the internal {@link CameraView}
     */
    public CameraView getCameraView() {
        return cameraView;
    }

    public void calculateBrightnessCount(double brightness) {
        // Feeds one brightness sample to the helper, which drives the auto-flash feedback; the
        // helper is null in edit mode.
        brightnessHelper.addBrightnessCount(brightness);
    }

    @SuppressWarnings("unused")
    protected void setLevelsForAutoFlash(int notEnoughLight, int enoughLight, int tooMuchLight, int range) {
        brightnessHelper.setLevelsForAutoFlash(notEnoughLight, enoughLight, tooMuchLight, range);
    }

    @SuppressWarnings("unused")
    protected void setCountsForAutoFlash(int notEnoughLight, int enoughLight, int tooMuchLight, int range) {
        brightnessHelper.setCountsForAutoFlash(notEnoughLight, enoughLight, tooMuchLight, range);
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        // An ArgumentException from the license check is only printed. The watermark is refreshed
        // in either case so it follows whatever license state results.
        try {
            CheckLicense.getInstance().checkLicense(this.licenseKey);
        } catch (ArgumentException e) {
            e.printStackTrace();
        }
        updateWatermark();
    }

    public void setCropRect(org.opencv.core.Rect cropRect) {
        this.cropRect = cropRect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Rect getWatermarkRect() {
        return watermarkRect;
    }


    /**
     * Created once in the constructor, except in edit mode; carries the cutout, contours, document
     * shapes and scan delay display.
     */
    private AnylineWebView spectrumWebView;

    @Override
    public void onCutoutConfigChanged(CutoutConfig config) {
        updateCutoutView();
    }

    @Override
    public void onScanFeedbackConfigChanged(Object object) {
        // Dispatches on the feedback type. Plain contours are skipped when the feedback style is
        // RECT, seven-segment contours are always drawn, Rect and Square are drawn as outlines
        // with the current crop rect and scale, and any other type is ignored.
        if (object instanceof Vector_Contour) {
            if (scanViewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig().getFeedbackStyle() == VisualFeedbackConfig.FeedbackStyle.RECT) {
                return;
            }
            if (spectrumWebView != null) {
                spectrumWebView.updateContours((Vector_Contour) object, scale, scanViewPlugin.getId());
            }

        } else if (object instanceof Vector_SevenSegmentContour) {
            if (spectrumWebView != null) {
                spectrumWebView.updateContours((Vector_SevenSegmentContour) object, scale, scanViewPlugin.getId());
            }

        } else if (object instanceof org.opencv.core.Rect || object instanceof Square) {
            List<org.opencv.core.Point> points = ScanViewUtil.objectToOutline(object);
            spectrumWebView.drawFeedback(ScanViewUtil.openCvPointListToPointFList(points), cropRect, scale, null, scanViewPlugin.getId());
        }

    }

    @Override
    public void onCutoutChanged(CutoutRect cutoutRect) {
        // After the cutout is recomputed, the scale becomes the product of this view's X and Y
        // scale factors, for example 1.0 × 1.0 = 1.0. The web view config is re-initialized only
        // once the frame size is known.
        updateCutoutView();
        scale = getScaleX() * getScaleY();
        spectrumWebView.resizeScale = scale;
        if (cameraView.getFrameWidth() == 0 || cameraView.getFrameHeight() == 0) {
            return;
        }
        spectrumWebView.setVisualFeedbackConfig(scanViewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig());
        spectrumWebView.initConfig(cutoutRect, scanViewPlugin.getScanViewPluginConfig().getVisualFeedbackConfig(), scanViewPlugin.getId());

    }

    @Override
    public void onScaleUpdate(float newScale) {
        // Only a changed scale is copied to the web view.
        if (newScale != scale) {
            scale = newScale;
            spectrumWebView.resizeScale = newScale;
        }
    }

    @Override
    public void delayScanTime() {
        // Runs only when a non-zero, non-NaN delay is set. The web view shows the delay in seconds
        // and the plugin applies it.
        double delayTime = scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime();
        if(!Double.isNaN(delayTime) && delayTime!=0.0 ) {
            spectrumWebView.setScanDelayTime(scanViewPlugin.getScanViewPluginConfig().getDelayStartScanTime(), scanViewPlugin.getId());
            scanViewPlugin.setDelayScanTime();
        }
    }

    @Override
    public void onCutoutVisibility(String imageURL, boolean visibility) {
        spectrumWebView.updateCutouts(imageURL, visibility);
    }

    @Override
    public void onCropRectUpdate(org.opencv.core.Rect rect) {
        cropRect = rect;
    }

    @Override
    public void notifyCamera() {
        // Reopens the camera in the background at the document plugin's request.
        getCameraView().openCameraInBackground();
    }

    @Override
    public void notifyDrawDocumentFeedback(List<PointF> documentOutline) {
        drawShape(documentOutline);

    }

    public void initComposite(JSONObject jsonObject, String pluginId) throws Exception {
        // The view config is applied before the plugin is set, so the plugin's cutout alignment
        // decides the final crop gravity. If the parser returns no plugin, only its static plugin
        // config is kept and start() will throw.
        scanViewConfig = new BaseScanViewConfig(getContext(), jsonObject);
        setScanViewConfig(scanViewConfig);
        scanViewPlugin = JsonParser.init(jsonObject, pluginId, getContext());
        if (scanViewPlugin != null) {
            setScanViewPlugin(scanViewPlugin);
        } else {
            scanViewPluginConfig = JsonParser.scanViewPluginConfig;
        }
    }


    public ScanViewPluginConfig getScanViewPluginConfig() {
        return scanViewPluginConfig;
    }

    /**
     * @param assetFileName filename of the oml file in the app's assets folder.
     */
    public void init(String assetFileName, String pluginId) {
        // Same handling as setScanConfig(String), but passes the given plugin id.
        try {

            JSONObject jsonObject = AssetUtil.getAnylineAssetsJson(getContext(), assetFileName);
            initComposite(jsonObject, pluginId);

        } catch (RuntimeException e) {
            Log.d(at.bravalia.anyline.camera.AnylineViewConfig.TAG, "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);

        } catch (IOException e) {
            throw new RuntimeException(e);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void init(JSONObject jsonObject, String pluginId) {
        try {
            // A RuntimeException is logged and rethrown wrapped, an IOException is rethrown
            // wrapped, and any other exception is printed and swallowed.
            initComposite(jsonObject, pluginId);

        } catch (RuntimeException e) {
            Log.d(at.bravalia.anyline.camera.AnylineViewConfig.TAG, "Invalid JSON File" + e.getMessage());
            throw new RuntimeException(e);

        } catch (IOException e) {
            throw new RuntimeException(e);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }


}
