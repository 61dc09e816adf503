/*
 * Works out where the configured cutout lies in three coordinate systems: the camera frame
 * (rectOnImage, the crop region), the scaled surface (rectOnSurface) and the visible view
 * (rectOnVisibleView). The constructor reads the stroke paint and corner radius from the config
 * once, so later config changes to them are not picked up. calcCutOutAndImageCropBounds does all
 * the layout and caches its arguments, so update() can recompute after size or position settings
 * change. The rectangles stay null until a call with non-zero sizes succeeds.
 */
package io.anyline.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import at.bravalia.anyline.util.DimensUtil;

public class CutoutRect  {

    CutoutConfig cutoutConfig;

    Paint strokePaint;

    int cornerRadiusInPix;
    /**
     * Where the visible area starts inside the frame, in frame pixels. The TOP and BOTTOM
     * alignments overwrite the vertical offset.
     */
    int imageOffsetX;
    int imageOffsetY;
    /**
     * Distance in view pixels between the crop rectangle and the drawn cutout, so the crop can be
     * located relative to the stroke.
     */
    int cutoutCropOffsetOnViewX;
    int cutoutCropOffsetOnViewY;
    private int frameWidth;
    private int frameHeight;

    private int visibleViewWidth;
    private int visibleViewHeight;
    /**
     * Surface pixels per frame pixel: frameWidth * scale is the surface width, and dividing view
     * sizes by it gives frame pixels.
     */
    private float scale;

    public RectF rectOnSurface = null;
    public Rect rectOnImage = null;
    public Rect rectOnVisibleView;

    public CutoutRect(Context context, CutoutConfig config) {
        strokePaint = new Paint();
        this.cutoutConfig = config;

        strokePaint.setColor(cutoutConfig.getStrokeColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DimensUtil.getPixFromDp(context, cutoutConfig.getStrokeWidthInDp()));
        strokePaint.setAntiAlias(true);

        this.cornerRadiusInPix = DimensUtil.getPixFromDp(context, config.getCornerRadiusInDp());
    }


    /**
     * Frame sizes are in frame pixels and view sizes in view pixels. A zero size or a null config
     * returns early and leaves the previous rectangles and cached values untouched.
     */
    public void calcCutOutAndImageCropBounds(int frameWidth, int frameHeight,
                                             int visibleViewWidth, int visibleViewHeight, float scale){

        if (frameWidth == 0 || frameHeight == 0 || visibleViewWidth == 0 || visibleViewHeight == 0 || cutoutConfig == null) {
            return;
        }

        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
        this.visibleViewHeight = visibleViewHeight;
        this.visibleViewWidth = visibleViewWidth;
        this.scale = scale;


        float totalWidthOnSurface = frameWidth * scale;
        float totalHeightOnSurface = frameHeight* scale;


        // The visible view expressed in frame pixels. For example, a 1920x1080 frame, a 1080x1080
        // view and scale 1 give 1080x1080, with imageOffsetX = 420 and imageOffsetY = 0.
        int screenWidth = (int) (visibleViewWidth/scale);
        int screenHeight = (int) (visibleViewHeight/scale);

        // Offsets of the visible part within the image
        imageOffsetX = (frameWidth - screenWidth)/2;
        imageOffsetY = (frameHeight - screenHeight)/2;

        int width = cutoutConfig.getWidth();


        // With maxWidthPercent 80 and screenWidth 1080 the cap is 864. A width of 0, or one above
        // the cap, becomes 864.
        int maxCutoutWidth = (int) (screenWidth * (cutoutConfig.getMaxWidthPercent()/100f));
        if(width == 0 || width > maxCutoutWidth) {
            width = maxCutoutWidth;
        }

        // With ratio 4/3, a width of 864 gives a height of 648.
        int height = Math.round(width / cutoutConfig.getRatio());

        int maxCutoutHeight = (int) (screenHeight * (cutoutConfig.getMaxHeightPercent()/100f));
        // If the height exceeds its cap, the width is recomputed from the capped height to keep
        // the ratio. A cap of 540 at ratio 4/3 gives 720x540.
        if(height > maxCutoutHeight) {
            width =  Math.round(maxCutoutHeight * cutoutConfig.getRatio());
            height = maxCutoutHeight;
        }

        int imageCropWidth = width - cutoutConfig.getCropPaddingX() * 2;
        // The cutout is centred in the whole frame and then shifted by offsetX. In the example,
        // (1920 - 720) / 2 = 600.
        int cutoutLeft = (frameWidth - width)/2 + cutoutConfig.getOffsetX();

        // These two clamps keep the cutout inside the visible columns 420..1500. The left clamp
        // runs last, so it wins when the cutout is wider than the visible area.
        if(cutoutLeft + width > screenWidth + imageOffsetX) {
            cutoutLeft = (screenWidth - width) + imageOffsetX;
        }
        if(cutoutLeft < imageOffsetX) {
            cutoutLeft = imageOffsetX;
        }

        int imageCropLeft = cutoutConfig.getCropPaddingX() + cutoutLeft + cutoutConfig.getCropOffsetX();

        int imageCropHeight = height - cutoutConfig.getCropPaddingY() * 2;
        // One third of the free vertical space in the visible area. TOP_HALF places the cutout one
        // third down and BOTTOM_HALF two thirds down; for example, (1080 - 540) / 3 = 180.
        int horizontalSpacingForDebugging = (screenHeight - height)/3;
        int cutoutTop = 0;
        switch(cutoutConfig.getAlignment()) {
            case TOP:
                // TOP and BOTTOM also move the visible area to the top or bottom edge of the
                // frame, which changes the clamps below and the view rectangle.
                imageOffsetY = 0;
                cutoutTop = 0;
                break;
            case TOP_HALF:
                cutoutTop = cutoutTop + horizontalSpacingForDebugging + imageOffsetY;
                break;
            case CENTER:
                // CENTER centres on the whole frame, not on the visible area.
                cutoutTop = frameHeight/2 - height/2;
                break;
            case BOTTOM_HALF:
                cutoutTop = cutoutTop + horizontalSpacingForDebugging*2 + imageOffsetY;
                break;
            case BOTTOM:
                imageOffsetY = frameHeight - screenHeight;
                cutoutTop = frameHeight - height;
                break;
        }

        cutoutTop = cutoutTop + cutoutConfig.getOffsetY();

        // offsetY is applied before this clamp, so an offset cannot push the cutout outside the
        // visible rows.
        if(cutoutTop + height > screenHeight + imageOffsetY) {
            cutoutTop = (screenHeight - height) + imageOffsetY;
        }
        if(cutoutTop < imageOffsetY){
            cutoutTop = imageOffsetY;
        }

        int imageCropTop = cutoutConfig.getCropPaddingY() + cutoutTop + cutoutConfig.getCropOffsetY();

        // Odd crop coordinates and sizes are rounded up to even; for example, 601 becomes 602.
        if((imageCropLeft % 2) != 0) {
            imageCropLeft++;
        }
        if((imageCropTop % 2) != 0) {
            imageCropTop++;
        }
        if((imageCropWidth % 2) != 0) {
            imageCropWidth++;
        }
        if((imageCropHeight % 2) != 0) {
            imageCropHeight++;
        }
       
        // Each size is clamped before its position, so frameWidth - imageCropWidth is never
        // negative when the crop is pulled back inside the frame.
        if(imageCropWidth > frameWidth) {
            imageCropWidth = frameWidth;
        }

        if(imageCropLeft < 0) {
            imageCropLeft = 0;
        }

        if(imageCropLeft + imageCropWidth > frameWidth) {
            imageCropLeft = frameWidth - imageCropWidth;
        }

        if(imageCropHeight > frameHeight) {
            imageCropHeight = frameHeight;
        }

        if(imageCropTop < 0) {
            imageCropTop = 0;
        }

        if(imageCropTop + imageCropHeight > frameHeight) {
            imageCropTop = frameHeight - imageCropHeight;
        }

        // Right and bottom are left + width and top + height.
        rectOnImage = new Rect(imageCropLeft, imageCropTop, imageCropLeft + imageCropWidth, imageCropTop + imageCropHeight);

        // Frame coordinates times scale give surface coordinates, which are then clipped to the
        // surface extent.
        float leftOnSurface = cutoutLeft * scale;
        float topOnSurface = cutoutTop * scale;
        float rightOnSurface = leftOnSurface + width * scale;
        float bottomOnSurface = topOnSurface + height * scale;
        
        if (leftOnSurface < 0) {
            leftOnSurface = 0;
        }
        if (rightOnSurface > totalWidthOnSurface) {
            rightOnSurface = totalWidthOnSurface;
        }
        if (topOnSurface < 0) {
            topOnSurface = 0;
        }
        if (bottomOnSurface > totalHeightOnSurface) {
            bottomOnSurface = totalHeightOnSurface;
        }
        
        rectOnSurface = new RectF(leftOnSurface, topOnSurface, rightOnSurface, bottomOnSurface);

        // Account for offset when calculating rect on visible view
        rectOnVisibleView = new Rect();
        // Removing the scaled visible-area offset gives view coordinates. In the example, 600 -
        // 420 puts the left edge at 180.
        rectOnVisibleView.left = Math.round(leftOnSurface - (imageOffsetX * scale));
        rectOnVisibleView.top = Math.round(topOnSurface - (imageOffsetY * scale));
        rectOnVisibleView.right = Math.round(rightOnSurface - (imageOffsetX * scale));
        rectOnVisibleView.bottom = Math.round(bottomOnSurface  - (imageOffsetY * scale));

        // With zero crop padding and offset this is 0. With cropPaddingX 10 the crop starts at
        // 610, so (610 - 420) - 180 = 10.
        cutoutCropOffsetOnViewX = Math.round((rectOnImage.left - imageOffsetX) * scale) - rectOnVisibleView.left;
        cutoutCropOffsetOnViewY = Math.round((rectOnImage.top - imageOffsetY) * scale) - rectOnVisibleView.top;
    }
    
 
    public CutoutConfig getCutoutConfig() {
        return cutoutConfig;
    }

    public int getCutoutCropOffsetOnViewX() {
        return cutoutCropOffsetOnViewX;
    }
    
    public int getCutoutCropOffsetOnViewY() {
        return cutoutCropOffsetOnViewY;
    }
    
    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Reuses the cached arguments. Before a successful calculation they are all 0, so this returns
     * early.
     */
    protected void update() {
        calcCutOutAndImageCropBounds(frameWidth, frameHeight, visibleViewWidth, visibleViewHeight, scale);
    }

}
