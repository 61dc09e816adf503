package io.anyline.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.VisualFeedbackConfig;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.core.Vector_SevenSegmentContour;

import io.anyline.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * The overlay over the preview: a transparent web page ({@code anyline/ui/index.html}) that draws
 * the mask, the cutouts and the scan feedback from the scripts that {@link JSUtil} builds. Points
 * the engine reports relative to the cutout's image are placed on the view by the cutout's
 * position, the image's resize factor and the preview's scale.
 */
public class AnylineWebView extends WebView {

    /** How much the engine shrank the cutout's image before it scanned it. */
    public float resizeScale = 1f;

    /**
     * Scripts from other threads are posted here, since the WebView is driven from the main
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private CameraController cameraController;
    private VisualFeedbackConfig visualFeedbackConfig = new VisualFeedbackConfig();
    private Rect cutoutOnView;
    private float previewScale = 1f;
    private int cropOffsetX;
    private int cropOffsetY;

    @SuppressLint("SetJavaScriptEnabled")
    public AnylineWebView(Context context) {
        super(context);
        // Transparent so the camera preview shows through the page.
        setBackgroundColor(Color.TRANSPARENT);
        // Everything the overlay draws comes from scripts, so JavaScript must be on.
        getSettings().setJavaScriptEnabled(true);
    }

    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    public void setVisualFeedbackConfig(VisualFeedbackConfig visualFeedbackConfig) {
        this.visualFeedbackConfig = visualFeedbackConfig;
    }

    /** Where the cutout stands on the view, the preview's scale, and the crop's offset in it. */
    public void setCutoutInfo(Rect cutoutOnView, float previewScale, int cropOffsetX, int cropOffsetY) {
        this.cutoutOnView = cutoutOnView;
        this.previewScale = previewScale;
        this.cropOffsetX = cropOffsetX;
        this.cropOffsetY = cropOffsetY;
    }

    public void setLayoutParam(int left, int top, int right, int bottom) {
        // Left and top are dropped: the view is laid out at its own origin with the given size,
        // e.g. (100, 50, 500, 350) gives 400 by 300.
        layout(0, 0, right - left, bottom - top);
    }

    /** Sets up the mask and the plug-in's cutout. */
    public void initConfig(CutoutRect cutoutRect, VisualFeedbackConfig feedbackConfig, String pluginId) {
        if (feedbackConfig != null) {
            visualFeedbackConfig = feedbackConfig;
        }
        run(JSUtil.setupMask(cutoutRect.getCutoutConfig()));
        // Without a rect on the visible view only the mask is set up, and the plug-in gets no
        // cutout config.
        if (cutoutRect.rectOnVisibleView != null) {
            run(JSUtil.setupConfig(getContext(), pluginId, cutoutRect.getCutoutConfig(), visualFeedbackConfig,
                    cutoutRect.rectOnVisibleView));
        }
    }

    /** Points relative to the cutout's image, placed on the view. */
    public List<PointF> getViewRelativePointListFromCutoutRelativeShape(List<PointF> points) {
        // Uses the resizeScale field; contours pass their own scale instead.
        return toView(points, resizeScale);
    }

    private List<PointF> toView(List<PointF> points, float scale) {
        List<PointF> onView = new ArrayList<>(points.size());
        // E.g. cutout at (100, 200), crop offset (10, 0), scale 0.5 and preview scale 2 put point
        // (40, 30) at (150, 230). Without a cutout, points are placed from the view's origin plus
        // the crop offset.
        float left = (cutoutOnView == null ? 0 : cutoutOnView.left) + cropOffsetX;
        float top = (cutoutOnView == null ? 0 : cutoutOnView.top) + cropOffsetY;
        for (PointF point : points) {
            onView.add(new PointF(left + point.x * scale * previewScale, top + point.y * scale * previewScale));
        }
        return onView;
    }

    /** Draws a rect around each contour. */
    public void updateContours(Vector_Contour contours, float scale, String pluginId) {
        drawContours(contours, scale, pluginId);
    }

    public void updateContours(Vector_SevenSegmentContour contours, float scale, String pluginId) {
        drawContours(contours, scale, pluginId);
    }

    /**
     * Each contour becomes its bounding rect on the view; a contour with no points adds no rect,
     * and all rects go out in one script, even when there are none.
     */
    private void drawContours(List<List<Point>> contours, float scale, String pluginId) {
        ArrayList<RectF> rects = new ArrayList<>();
        for (List<Point> contour : contours) {
            List<PointF> points = new ArrayList<>();
            for (Point point : contour) {
                points.add(new PointF((float) point.x, (float) point.y));
            }
            RectF bounds = null;
            for (PointF point : toView(points, scale)) {
                if (bounds == null) {
                    bounds = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    bounds.union(point.x, point.y);
                }
            }
            if (bounds != null) {
                rects.add(bounds);
            }
        }
        run(JSUtil.updateFeedback(rects, getContext(), pluginId));
    }

    /**
     * Draws a shape the engine found in the cropped image; a crop rect places it in the cutout's
     * image first. The colour, when given, becomes the feedback's stroke.
     */
    public void drawFeedback(List<PointF> points, org.opencv.core.Rect cropRect, float scale, String color, String pluginId) {
        List<PointF> inCutout = new ArrayList<>(points.size());
        for (PointF point : points) {
            // A crop rect at (20, 10) moves (5, 5) to (25, 15); without one, points are taken as
            // already in the cutout's image.
            inCutout.add(cropRect == null ? point : new PointF(point.x + cropRect.x, point.y + cropRect.y));
        }
        if (color != null) {
            // The stroke colour is set before the shape is drawn, so the new shape takes it.
            run(new StringBuilder("publish('setupCutouts', [{id:'").append(pluginId)
                    .append("',scanFeedback:{strokeColor:'").append(color).append("'}}]);"));
        }
        run(JSUtil.updateFeedbackShape(toView(inCutout, scale), getContext(), pluginId));
    }

    /** Draws a document's outline, given on the view. */
    public void drawDocument(List<PointF> outline, String pluginId) {
        // The outline is already on the view, so it is neither moved nor scaled.
        run(JSUtil.updateFeedbackShape(outline, getContext(), pluginId));
    }

    public void setScanDelayTime(double seconds, String pluginId) {
        run(JSUtil.setupDelayTime(seconds, pluginId));
    }

    public void updateCutouts(String pluginId, boolean visible) {
        run(JSUtil.updateCutout(pluginId, visible));
    }

    private void run(StringBuilder script) {
        // Nothing to run for a null or empty script.
        if (script == null || script.length() == 0) {
            return;
        }
        final String js = script.toString();
        // On the main thread the script runs at once; from any other thread it is posted and runs
        // later, in the order posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
        } else {
            uiHandler.post(() -> evaluateJavascript(js, null));
        }
    }
}
