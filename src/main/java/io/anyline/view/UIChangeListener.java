package io.anyline.view;

import org.opencv.core.Rect;

/**
 * Callbacks for updating the scan UI when the cutout, crop, feedback config, visibility or scale
 * changes, and for asking for a delay before scanning.
 */
public interface UIChangeListener {
    /**
     * Called when the cutout changes.
     *
     * @param cutoutRect the new cutout
     */
    void onCutoutChanged(CutoutRect cutoutRect);

    /**
     * Called when the crop rect has been updated.
     *
     * @param cropRect the new crop rect
     */
    void onCropRectUpdate(Rect cropRect);

    /**
     * Called when the scan feedback config has changed.
     */
    void onScanFeedbackConfigChanged(Object cutoutConfig);

    /**
     * Called when the cutout UI should be shown or hidden.
     */
    void onCutoutVisibility(String hint, boolean visibility);

    /**
     * Called when the cutout config has changed.
     */
    void onCutoutConfigChanged(CutoutConfig cutoutConfig);

    /**
     * Called when the scale has been updated.
     *
     * @param scale the new scale
     */
    void onScaleUpdate(float scale);

    /**
     * Start delay any scan action
     */
    void delayScanTime();
}
