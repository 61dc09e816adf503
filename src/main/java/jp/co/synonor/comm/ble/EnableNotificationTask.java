/*
 * Runnable that turns on notifications for the peripheral's characteristic. It enables them
 * locally, looks up the descriptor by descriptorUuid, stores it on the peripheral, and writes the
 * enable value to it.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

final class EnableNotificationTask implements Runnable {
	private TNTBLEPeripheral peripheral;

	EnableNotificationTask(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void run() {
		peripheral.pendingTasks.remove(this);
		if (peripheral.gatt.setCharacteristicNotification(
				peripheral.characteristic, true)) {
			peripheral.descriptor = peripheral.characteristic
					.getDescriptor(TNTBLEPeripheral.descriptorUuid);
			String reason;
			if (peripheral.descriptor != null) {
				peripheral.descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (peripheral.gatt.writeDescriptor(peripheral.descriptor)) {
					return;
				} else {
					reason = "failed to write descriptor";
				}
			} else {
				reason = "desc not found";
			}
			// Every failure path ends in error 5, including a refused
			// setCharacteristicNotification, which skips the log line. Only a successful
			// descriptor write returns early.
			Log.i("TNTBLE", reason);
		}
		peripheral.handleError(5);
	}
}
