package io.anyline.view;

import android.graphics.PointF;
import android.graphics.Rect;

import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.models.AnylineImage;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class ScanViewUtil {

    /**
     * Converts a list of {@link Point} describing an outline (relative in the picture dimensions of the {@link AnylineImage}),
     * to an outline relative to the provided {@link Rect}.
     */
    public static List<PointF> transformOutlineToPointListRelativeToRect(List<Point> corners, float resizeWidth, int autoAdjustPoints, Rect cutoutRect) {
        // Horizontal and vertical scale both come out as width / resizeWidth, so the
        // outline is scaled evenly on both axes; for a 400 px wide cutout and a resize width of 2
        // each point is multiplied by 200 and then shifted by the cutout's left and top.
        return transformPoints(cutoutRect.left, cutoutRect.top, cutoutRect.width(), resizeWidth,
                cutoutRect.width(), resizeWidth, autoAdjustPoints, openCvPointListToPointFList(corners));
    }

    /**
     * Converts a list of {@link Point} describing an outline (relative in the picture dimensions of the {@link AnylineImage}),
     * to an outline relative to the full size of the frame.
     *
     * @param cutout             - might be null
     */
    public static List<PointF> transformOutlineToPointListRelativeToFullFrame(AnylineImage fullImage, List<PointF> corners,
                                                                              float toLeft, float toTop, AnylineImage cutout,
                                                                              float resizeWidth, int autoAdjustPoints) {
        List<PointF> transformedPoints;
        if (corners != null && corners.size() != 0) {
            // The usable width is the full image width minus toLeft on both sides, so the outline
            // is assumed to sit horizontally centred; for a 1000 px frame and toLeft 100 the width
            // passed in is 800.
            transformedPoints = transformPoints(toLeft, toTop, fullImage.getWidth() - 2 * toLeft, resizeWidth,
                    fullImage.getWidth() - 2 * toLeft, resizeWidth, autoAdjustPoints, corners);
        } else {
            // With no corners, the fallback is the whole cutout in the order top-left, top-right,
            // bottom-right, bottom-left; cutout must be non-null on this path or getWidth throws.
            transformedPoints = new ArrayList<>(4);
            transformedPoints.add(new PointF(0, 0));
            transformedPoints.add(new PointF(cutout.getWidth(), 0));
            transformedPoints.add(new PointF(cutout.getWidth(), cutout.getHeight()));
            transformedPoints.add(new PointF(0, cutout.getHeight()));
        }
        return transformedPoints;
    }

    /**
     * Add a certain (x,y) offset and scale each point in the list from the picture dimensions of the {@link AnylineImage}
     */
    private static List<PointF> transformPoints(float x, float y, float pixelWidth, float pictureWidth,
                                                float pixelHeight, float pictureHeight,
                                                int autoAdjustPoints, List<PointF> points) {
        // A null list gives an empty list instead of an exception; an empty list also gives an
        // empty result.
        if (points == null) {
            return new ArrayList<>();
        }

        List<PointF> transformedPoints = new ArrayList<>(points.size());
        float transformX = 1, transformY, adjustPixel = 0;
        // Float.MIN_VALUE acts as the marker for "no picture size given", and in that case the x
        // scale stays 1.
        if (pictureWidth != Float.MIN_VALUE) {
            transformX = pixelWidth / pictureWidth;
        }
        // Without a height marker the y scale copies the x scale, so the aspect ratio is kept.
        transformY = pictureHeight != Float.MIN_VALUE ? pixelHeight / pictureHeight : transformX;
        // Integer.MIN_VALUE means no adjustment. Any other value is scaled like x and added to
        // both offsets, so every point moves diagonally by the same amount; 3 points at scale 2
        // add 6 px.
        if (autoAdjustPoints != Integer.MIN_VALUE) {
            adjustPixel = autoAdjustPoints * transformX;
        }
        x += adjustPixel;
        y += adjustPixel;

        for (int index = 0; index < points.size(); index++) {
            transformedPoints.add(new PointF((points.get(index).x * transformX) + x, (points.get(index).y * transformY) + y));
        }
        return transformedPoints;
    }

    /**
     * Transforms points from openCV to Android {@link android.graphics.PointF} and leaves them otherwise unchanged
     */
    protected static List<PointF> openCvPointListToPointFList(List<Point> openCVPoints) {
        List<PointF> pointFs = new ArrayList<>(openCVPoints.size());
        for (Point point : openCVPoints) {
            pointFs.add(new PointF((float) point.x, (float) point.y));
        }
        return pointFs;
    }

    /**
     * Get the list of {@link Point} points which describing an outline based on this {@link Object}.
     * <p/>
     * Note that the returned points will NOT be in frame coordinates, but relative to the picture dimensions
     * of the {@link AnylineImage}.
     */
    protected static List<Point> objectToOutline(Object areaOfInterest) {
        List<Point> path = new ArrayList<>();
        // Points go clockwise from the top-left, which matches the fallback order in
        // transformOutlineToPointListRelativeToFullFrame. Any other object type gives an empty
        // path.
        if (areaOfInterest instanceof org.opencv.core.Rect) {
            org.opencv.core.Rect rect = (org.opencv.core.Rect) areaOfInterest;
            path.add(new Point(rect.x, rect.y));
            path.add(new Point(rect.x + rect.width, rect.y));
            path.add(new Point(rect.x + rect.width, rect.y + rect.height));
            path.add(new Point(rect.x, rect.y + rect.height));
        } else if (areaOfInterest instanceof Square) {
            Square square = (Square) areaOfInterest;
            path.add(square.upLeft());
            path.add(square.upRight());
            path.add(square.downRight());
            path.add(square.downLeft());
        }
        return path;
    }

    /**
     * Returns a copy of the given rect, shifted by the margins scaled with viewToFrameFactor.
     */
    protected static Rect getViewRectFromFrameRect(Rect viewCutoutRect, int sizeMargin, int cropExpanse, float viewToFrameFactor) {
        Rect frameCutoutRect = null;
        if (viewCutoutRect != null) {
            frameCutoutRect = new Rect();
            // Each edge moves by the same scaled margin, so width and height stay the same and
            // only the position shifts. Math.round keeps rounding consistent on every edge.
            frameCutoutRect.left = viewCutoutRect.left - Math.round(sizeMargin * viewToFrameFactor);
            frameCutoutRect.top = viewCutoutRect.top - Math.round(cropExpanse * viewToFrameFactor);
            frameCutoutRect.right = viewCutoutRect.right - Math.round(sizeMargin * viewToFrameFactor);
            frameCutoutRect.bottom = viewCutoutRect.bottom - Math.round(cropExpanse * viewToFrameFactor);
        }
        return frameCutoutRect;
    }

    /**
     * Scales the given rect by 1 / viewToFrameFactor and offsets it by half of the remaining border.
     */
    public static Rect getFrameRectFromViewRect(Rect frameCutoutRect, int sizeMargin, int cropExpanse, float viewToFrameFactor) {
        Rect viewCutoutRect = null;
        if (frameCutoutRect != null) {
            viewCutoutRect = new Rect();
            // Half of what remains after taking the scaled margin away from the width; with width
            // 300, margin 100 and factor 0.5 this is (300 - 200) / 2 = 50. Division by a zero
            // factor is not guarded.
            int horizontalBorder = (frameCutoutRect.width() - (int) (sizeMargin / viewToFrameFactor)) / 2;
            int verticalBorder = (frameCutoutRect.height() - (int) (cropExpanse / viewToFrameFactor)) / 2;
            viewCutoutRect.left = horizontalBorder + Math.round(frameCutoutRect.left / viewToFrameFactor);
            viewCutoutRect.top = verticalBorder + Math.round(frameCutoutRect.top / viewToFrameFactor);
            viewCutoutRect.right = horizontalBorder + Math.round(frameCutoutRect.right / viewToFrameFactor);
            viewCutoutRect.bottom = verticalBorder + Math.round(frameCutoutRect.bottom / viewToFrameFactor);
        }
        return viewCutoutRect;
    }

    /**
     * Converts this {@link Object} to a list of {@link Point} describing its outline.
     *
     * @param opaqueObject an {@link org.opencv.core.Rect} or {@link Square}
     * @return Path of {@link Point Points} describing the outline
     */
    protected static List<Point> getViewRelativePointListFromCutoutRelativeObject(Object opaqueObject) {
        return objectToOutline(opaqueObject);
    }
}
