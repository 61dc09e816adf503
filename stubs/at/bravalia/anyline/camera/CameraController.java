package at.bravalia.anyline.camera;

import android.content.Context;
import android.graphics.RectF;

/** Stand-in for the camera controller (the camera is a device): the members the view calls. */
public class CameraController {

    /** Hears that the camera opened. */
    public interface CameraControllerListener {
        void onCameraOpened();
    }

    private CameraControllerListener listener;
    private RectF focusRegion;
    private boolean flashOn;

    public void setCameraControllerListener(CameraControllerListener listener) {
        this.listener = listener;
    }

    void notifyOpened() {
        if (listener != null) {
            listener.onCameraOpened();
        }
    }

    /** The features of the open camera; the stand-in camera reports none. */
    public Object getCameraFeatures() {
        return null;
    }

    /** Focuses on the cutout, given on a preview of the given size. */
    public void setFocusRegionToCutout(Context context, RectF cutoutOnSurface, float previewWidth, float previewHeight) {
        focusRegion = cutoutOnSurface;
    }

    public void setFlashOn(boolean on) {
        flashOn = on;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public RectF getFocusRegion() {
        return focusRegion;
    }
}
