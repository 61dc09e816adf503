package com.ellelor.communication.cloud.report;

import android.util.Log;

/** Stand-in for the SDK's cloud event reporting: sends nothing, it only logs. */
public final class CloudEventReporter {

    private static final CloudEventReporter INSTANCE = new CloudEventReporter();

    private CloudEventReporter() {
    }

    public static CloudEventReporter getInstance() {
        return INSTANCE;
    }

    public void report(String mac, String type, String code, String event, String detail) {
        Log.d("CloudEventReporter", mac + " " + type + " " + code + " " + event + " " + detail);
    }
}
