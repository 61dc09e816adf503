/*
 * Runnable that removes itself from the peripheral's pending tasks and then, only while the
 * peripheral's state is 2, starts service discovery on the GATT given at construction. In any
 * other state it does nothing, and a refused start reports error 5.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

final class DiscoverServicesIfReadyTask implements Runnable {
	private TNTBLEPeripheral peripheral;
	private final BluetoothGatt gatt;

	DiscoverServicesIfReadyTask(TNTBLEPeripheral peripheral, BluetoothGatt g) {
		this.peripheral = peripheral;
		this.gatt = g;
	}

	@Override
	public final void run() {
		peripheral.pendingTasks.remove(this);
		if (peripheral.state == 2) {
			if (!gatt.discoverServices()) {
				Log.i("TNTBLE", "failed to start discoverServices");
				peripheral.handleError(5);
			}
		}
	}
}
