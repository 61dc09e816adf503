package at.bravalia.anyline.camera;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.models.AnylineImage;

/**
 * Stand-in for the camera preview (the camera is a device): a view that "opens" with the
 * preferred preview size, fits that frame into its own size, and keeps the crop bounds and cutout
 * it is given. It delivers no frames.
 */
public class CameraView extends View implements ImageProvider {

    public int layoutLeft;
    public int layoutTop;
    public int layoutRight;
    public int layoutBottom;

    private final CameraController cameraController = new CameraController();
    private final CameraConfig preferredCameraConfig = new CameraConfig();
    private CameraConfig settings;
    private CameraOpenListener cameraOpenListener;
    private int previewCropGravity;
    private Rect imageCropBounds;
    private Rect rectOnVisibleView;

    public CameraView(Context context) {
        super(context);
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public CameraConfig getPreferredCameraConfig() {
        return preferredCameraConfig;
    }

    /** The settings of the open camera, or null while it is closed. */
    public CameraConfig getSettings() {
        return settings;
    }

    public void setPreviewCropGravity(int gravity) {
        previewCropGravity = gravity;
    }

    public int getPreviewCropGravity() {
        return previewCropGravity;
    }

    public void setCameraOpenListener(CameraOpenListener listener) {
        cameraOpenListener = listener;
    }

    public void openCameraInBackground() {
        settings = preferredCameraConfig;
        cameraController.notifyOpened();
        if (cameraOpenListener != null) {
            cameraOpenListener.onCameraOpened(cameraController, getFrameWidth(), getFrameHeight());
        }
        requestLayout();
    }

    public void releaseCameraInBackground() {
        releaseCamera();
    }

    public void releaseCamera() {
        settings = null;
    }

    public int getFrameWidth() {
        return settings == null ? 0 : settings.getPreviewSize().getWidth();
    }

    public int getFrameHeight() {
        return settings == null ? 0 : settings.getPreviewSize().getHeight();
    }

    /** How much the frame is scaled to fill the view. */
    public float getScale() {
        if (getFrameWidth() == 0 || getFrameHeight() == 0) {
            return 1f;
        }
        return Math.max((float) getWidth() / getFrameWidth(), (float) getHeight() / getFrameHeight());
    }

    public void setImageCropBounds(int left, int top, int width, int height, boolean overlay) {
        imageCropBounds = new Rect(left, top, left + width, top + height);
    }

    public Rect getImageCropBounds() {
        return imageCropBounds;
    }

    public void setRectOnVisibleView(Rect rect) {
        rectOnVisibleView = rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutLeft = 0;
        layoutTop = 0;
        layoutRight = right - left;
        layoutBottom = bottom - top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public AnylineImage getLastImageWithFullSize() {
        return null;
    }
}
