/*
 * Runnable that removes itself from the peripheral's pending tasks and requests a read of the
 * peripheral's stored descriptor, reporting error 5 when the read cannot start.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

final class ReadDescriptorTask implements Runnable {
	private TNTBLEPeripheral peripheral;

	ReadDescriptorTask(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void run() {
		peripheral.pendingTasks.remove(this);
		if (!peripheral.gatt.readDescriptor(peripheral.descriptor)) {
			Log.i("TNTBLE", "failed to read descriptor");
			peripheral.handleError(5);
		}
	}
}
