/*
 * Runnable that starts service discovery on the GATT given at construction, whatever the
 * peripheral's state. It moves the peripheral to DISCOVERING only when the start succeeds;
 * otherwise it reports error 5 and leaves the state untouched.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;

/**
 * <p>A task to discover services.</p>
 * 
 */
final class DiscoverServicesTask implements Runnable {

	private TNTBLEPeripheral peripheral;
	private final BluetoothGatt gatt;

	DiscoverServicesTask(TNTBLEPeripheral peripheral, BluetoothGatt g) {
		this.peripheral = peripheral;
		this.gatt = g;
	}

	@Override
	public final void run() {
		if (gatt.discoverServices()) {
			peripheral.connectionState = TNTBLEPeripheral.ConnectionState.DISCOVERING;
		} else {
			peripheral.handleError(5);
		}
	}
}
