package jp.co.synonor.comm.ble.log;

import android.util.Log;

/** Logs the errors that the library catches and recovers from. */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Exception e, String message) {
        // Logged under the tag "TNTBLE", the same tag as the peripheral's logs, with the
        // exception's stack trace.
        Log.e("TNTBLE", message, e);
    }
}
