/*
 * Runnable that removes itself from the peripheral's pending tasks, then asks the peripheral's
 * GATT to read the peripheral's stored descriptor.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

final class CheckedReadDescriptorTask implements Runnable {
	private TNTBLEPeripheral peripheral;

	CheckedReadDescriptorTask(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void run() {
		peripheral.pendingTasks.remove(this);
		// A null GATT skips the read without reporting anything; only a refused read request leads
		// to error 5.
		if (peripheral.gatt != null
				&& !peripheral.gatt.readDescriptor(peripheral.descriptor)) {
			Log.i("TNTBLE", "failed to read descriptor");
			peripheral.handleError(5);
		}
	}
}
