/*
 * Holds the manager's lock while it creates the peripheral for the given device, installs the
 * manager's callback and starts the connection against the manager's service UUID.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;

/** Connects to a bonded peripheral without scanning, on the manager's worker thread. */
final class DirectConnectTask implements Runnable {
    private final TNTBLEManager manager;
    private final BluetoothDevice device;

    DirectConnectTask(TNTBLEManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        synchronized (manager) {
            // Removes itself from the pending tasks first, so the entry is gone even when the task
            // returns early below.
            manager.pendingTasks.remove(this);
            // If the manager already holds a peripheral, this task leaves it alone and does
            // nothing.
            if (manager.peripheral != null) {
                return;
            }
            try {
                manager.peripheral = new TNTBLEPeripheral(manager.context, manager,
                        manager.workerHandler, device, manager.deviceType);
                manager.peripheral.setCallback(manager.peripheralCallback);
                manager.peripheral.connect(manager.serviceUuid);
            } catch (IllegalStateException e) {
                manager.releasePeripheral(false);
                manager.notifyConnectionFailed(0);
            }
        }
    }
}
