/*
 * Reaches the manager through the callback's manager field and passes the peripheral and its
 * device information to the manager's listener, skipping the call if no listener is set when it
 * runs.
 */
package jp.co.synonor.comm.ble;

/** Tells the manager's listener, on its handler, that a peripheral is connected. */
final class PeripheralConnectedRunnable implements Runnable {
    private final BtUtil callback;
    private final TNTBLEPeripheral peripheral;
    private final TNTDeviceInformation deviceInfo;

    PeripheralConnectedRunnable(BtUtil callback, TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo) {
        this.callback = callback;
        this.peripheral = peripheral;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        // The manager and its listener are read at run time, so the listener that counts is the
        // one set when the runnable runs.
        TNTBLEManager manager = callback.manager;
        if (manager.listener != null) {
            manager.listener.onTNTBLEPeripheralConnected(manager, peripheral, deviceInfo);
        }
    }
}
