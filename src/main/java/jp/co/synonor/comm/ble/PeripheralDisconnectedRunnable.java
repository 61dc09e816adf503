/*
 * Reaches the manager through the callback's manager field and passes the peripheral and the
 * disconnect reason to the listener; with no listener set at run time, nothing happens.
 */
package jp.co.synonor.comm.ble;

/** Tells the manager's listener, on its handler, that a peripheral is disconnected. */
final class PeripheralDisconnectedRunnable implements Runnable {
    private final BtUtil callback;
    private final TNTBLEPeripheral peripheral;
    private final int reason;

    PeripheralDisconnectedRunnable(BtUtil callback, TNTBLEPeripheral peripheral, int reason) {
        this.callback = callback;
        this.peripheral = peripheral;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Both the manager and its listener are read when the runnable runs, so a listener set or
        // cleared after posting is the one that counts.
        TNTBLEManager manager = callback.manager;
        if (manager.listener != null) {
            manager.listener.onTNTBLEPeripheralDisconnected(manager, peripheral, reason);
        }
    }
}
