package at.bravalia.anyline.camera;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/** Stand-in for the camera2 feature survey: the stand-in device has no cameras to survey. */
public final class CameraFeatures2 {

    private CameraFeatures2() {
    }

    public static List<Object> getForAllCameras(Context context) {
        return Collections.emptyList();
    }
}
