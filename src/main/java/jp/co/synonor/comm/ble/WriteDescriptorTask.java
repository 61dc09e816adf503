/*
 * Runnable that removes itself from the peripheral's pending tasks and writes the descriptor given
 * at construction, not the peripheral's stored one, through the peripheral's GATT. A write that
 * cannot start is logged and reported as error 5.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

/**
 * A {@link Runnable} wrapper for {@link android.bluetooth.BluetoothGatt#writeDescriptor(android.bluetooth.BluetoothGattDescriptor)}.
 */
final class WriteDescriptorTask implements Runnable {
	private final BluetoothGattDescriptor descriptor;
	private TNTBLEPeripheral peripheral;

	WriteDescriptorTask(TNTBLEPeripheral peripheral, BluetoothGattDescriptor descriptor) {
		this.peripheral = peripheral;
		this.descriptor = descriptor;
	}

	@Override
	public final void run() {
		peripheral.pendingTasks.remove(this);
		if (!peripheral.gatt.writeDescriptor(descriptor)) {
			Log.i("TNTBLE", "failed to write descriptor");
			peripheral.handleError(5);
		}
	}
}
