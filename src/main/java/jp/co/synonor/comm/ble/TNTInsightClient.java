package jp.co.synonor.comm.ble;

import android.os.Handler;

import java.util.UUID;

/** Sends a measurement to the insight log server configured for the manager. */
public class TNTInsightClient {

    /** Hears the HTTP status of the upload, or -1 when it could not be sent. */
    public interface OnInfoSentListener {
        void onInfoSent(int code);
    }

    private final TNTBLEManager manager;

    public TNTInsightClient(TNTBLEManager manager) {
        this.manager = manager;
    }

    /**
     * Builds the upload for the device, user and measurement and posts it off the caller's
     * thread; the listener is called on the handler when one is given.
     */
    public void send(UUID uuid, TNTDeviceInformation device, TNTUserInformation user,
            TNTMeasurementInformation measurement, OnInfoSentListener listener, Handler handler) {
        // The payload is built on the caller's thread, and only the posting runs on the new
        // thread.
        String payload = BtUtil.buildUploadJson(manager.context, uuid, device, user, measurement);
        // Each send starts its own thread.
        new Thread(new InsightSender(manager.getServerConfig().txServer, payload, listener, handler)).start();
    }
}
