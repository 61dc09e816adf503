package at.bravalia.anyline.reporter;

import android.content.Context;

/** Stand-in for the usage reporting service: it asks for no reports and sends nothing. */
public final class ReportingService {

    private static ReportingService instance;

    private ReportingService() {
    }

    public static synchronized ReportingService getInstance(Context context) {
        if (instance == null) {
            instance = new ReportingService();
        }
        return instance;
    }

    public boolean isCameraFeatureReportingRequired() {
        return false;
    }

    public void reportCameraFeatures(Object features) {
    }
}
