package at.bravalia.anyline.camera;

/** Stand-in for the camera's open listener: hears that the camera opened, and its frame size. */
public interface CameraOpenListener {

    void onCameraOpened(CameraController cameraController, int width, int height);

    void onCameraError(Exception e);
}
