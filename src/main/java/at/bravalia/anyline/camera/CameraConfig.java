/*
 * Mutable camera settings with defaults: a 1280×720 preview, 1920×1080 high-resolution pictures,
 * zoom ratio 1, the back lens, and zoom gestures off. Setters replace values without any checks.
 */
package at.bravalia.anyline.camera;

import java.util.List;

/** The camera settings to open a camera with. */
public class CameraConfig {

    private CameraSize previewSize = new CameraSize(1280, 720);
    private CameraSize highResolutionPictureSize = new CameraSize(1920, 1080);
    private boolean zoomGestureEnabled;
    private float zoomRatio = 1f;
    /**
     * With the default maximum equal to the default ratio of 1, there is no zoom headroom until a
     * caller raises it.
     */
    private float maxZoomRatio = 1f;
    /**
     * Both focal lengths stay 0 until they are set.
     */
    private float focalLength;
    private float maxFocalLength;
    private String lensFacing = "BACK";
    /**
     * Null until a list is set, so readers must handle a missing fallback list.
     */
    private List<String> fallbackLensFacings;

    public CameraSize getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(CameraSize previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSize getHighResolutionPictureSize() {
        return highResolutionPictureSize;
    }

    public void setHighResolutionPictureSize(CameraSize size) {
        this.highResolutionPictureSize = size;
    }

    public boolean isZoomGestureEnabled() {
        return zoomGestureEnabled;
    }

    public void setZoomGestureEnabled(boolean zoomGestureEnabled) {
        this.zoomGestureEnabled = zoomGestureEnabled;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    public void setMaxZoomRatio(float maxZoomRatio) {
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public void setFocalLength(float focalLength) {
        this.focalLength = focalLength;
    }

    public float getMaxFocalLength() {
        return maxFocalLength;
    }

    public void setMaxFocalLength(float maxFocalLength) {
        this.maxFocalLength = maxFocalLength;
    }

    public String getLensFacing() {
        return lensFacing;
    }

    public void setLensFacing(String lensFacing) {
        this.lensFacing = lensFacing;
    }

    public List<String> getFallbackLensFacings() {
        return fallbackLensFacings;
    }

    /**
     * Keeps the reference it is given, so later changes to that list show through this config.
     */
    public void setFallbackLensFacings(List<String> fallbackLensFacings) {
        this.fallbackLensFacings = fallbackLensFacings;
    }
}
