package at.bravalia.anyline.camera;

/** Stand-in for the controller of the camera2 interface. */
public class CameraController2 extends CameraController {
}
