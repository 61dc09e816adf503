/*
 * Connects the end of a peripheral's message sequence back to that peripheral. Each callback first
 * clears the peripheral's sequence, then either reports an error or completes the connection.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

/**
 * Listener implementation of {@link jp.co.synonor.comm.ble.TNTBLEMessageSequence.TNTBLEMessageSequenceListener}.
 * 
 */
final class MessageSequenceListener implements
		TNTBLEMessageSequence.TNTBLEMessageSequenceListener {

	private TNTBLEPeripheral peripheral;

	MessageSequenceListener(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void onSequenceCanceled(int reason) {
		peripheral.setMessageSequence(null);
		// The cancel reason is ignored and error 5 is always reported, whereas onSequenceFailed
		// passes its result code through.
		peripheral.handleError(5);
	}

	@Override
	public final void onSequenceComplete(int successCount) {
		// The cast assumes deviceProvider is a DeviceProvider. When the information comes back
		// null, the alias update is skipped, but the state change and listener call below still
		// happen, with null information.
		peripheral.deviceInformation = ((DeviceProvider) peripheral.deviceProvider)
				.getDevice();
		peripheral.setMessageSequence(null);
		if (peripheral.deviceInformation != null) {
			if (BtUtil.setDeviceAlias(peripheral.bluetoothDevice,
					peripheral.deviceInformation.getModelName())) {
				Log.i("TNTBLE", "updated device alias to "
						+ peripheral.deviceInformation.getModelName());
			} else {
				Log.i("TNTBLE",
					"failed to update BLE device alias(or no need to update)");
			}
		}
		// The state is set before the listener runs, so onPeripheralConnected already sees state
		// 2.
		peripheral.setState(2);
		if (peripheral.listener != null) {
			peripheral.listener.onPeripheralConnected(peripheral,
					peripheral.deviceInformation);
		}
	}

	@Override
	public final void onSequenceFailed(int resultCode) {
		peripheral.setMessageSequence(null);
		peripheral.handleError(resultCode);
	}
}
