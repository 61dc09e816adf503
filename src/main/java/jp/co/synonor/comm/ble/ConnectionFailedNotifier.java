/*
 * Carries a failure reason to the manager's listener, read when the runnable runs rather than when
 * it is made; nothing happens if no listener is set by then, and the peripheral argument is always
 * null.
 */
package jp.co.synonor.comm.ble;

/** Tells the manager's listener, on its handler, that a connection failed. */
final class ConnectionFailedNotifier implements Runnable {
    private final TNTBLEManager manager;
    private final int reason;

    ConnectionFailedNotifier(TNTBLEManager manager, int reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        TNTBLEManager.TNTBLEManagerListener listener = manager.listener;
        if (listener != null) {
            listener.onTNTBLEPeripheralConnectionFailed(manager, null, reason);
        }
    }
}
