package at.bravalia.anyline.camera;

import at.bravalia.anyline.models.AnylineImage;

/**
 * Stand-in for the face detection service (a cloud vision library): it finds no faces and
 * hands back the whole image it is given as the face image.
 */
public class FaceDetector {

    /** Hears the face image, or why there is none. */
    public interface FaceDetectionResultHandler {
        void onSuccess(AnylineImage faceImage);

        void onFailure(String message);
    }

    private final FaceDetectionResultHandler handler;

    public FaceDetector(FaceDetectionResultHandler handler) {
        this.handler = handler;
    }

    public void startFaceDetection(AnylineImage image) {
        if (image == null) {
            handler.onFailure("no image");
        } else {
            handler.onSuccess(image);
        }
    }
}
