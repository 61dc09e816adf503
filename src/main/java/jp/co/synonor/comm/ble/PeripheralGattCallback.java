/*
 * Adapts the platform's BluetoothGattCallback to TNTBLEPeripheral by forwarding each overridden
 * event, with its arguments unchanged, to the method of the same name on the peripheral given at
 * construction. It keeps no state and filters nothing, so any ordering or status handling is the
 * peripheral's job. Events not overridden here keep the platform's empty default handlers.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callback for {@link TNTBLEPeripheral}.
 * 
 */
final class PeripheralGattCallback extends BluetoothGattCallback {
	private TNTBLEPeripheral peripheral;

	PeripheralGattCallback(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt g,
			BluetoothGattCharacteristic c) {
		peripheral.onCharacteristicChanged(g, c);
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt g,
			BluetoothGattCharacteristic c, int status) {
		peripheral.onCharacteristicWrite(g, c, status);
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt g, int status,
			int newState) {
		// Raw status and newState values pass straight through; deciding what a disconnect or
		// failure means happens in the peripheral.
		peripheral.onConnectionStateChange(g, status, newState);
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt g,
			BluetoothGattDescriptor d, int status) {
		peripheral.onDescriptorRead(g, d, status);
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt g,
			BluetoothGattDescriptor d, int status) {
		peripheral.onDescriptorWrite(g, d, status);
	}

	@Override
	public final void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
		peripheral.onReadRemoteRssi(g, rssi, status);
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt g, int status) {
		peripheral.onServicesDiscovered(g, status);
	}
}
