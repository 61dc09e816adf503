/*
 * Bridges the BLE manager's listener interface to the script runtime. A state change, or a
 * peripheral being connected, disconnected, failing to connect or being ignored, each becomes a
 * call to the same-named script method. Arguments keep their Java order, and int codes such as
 * state, status, errorCode and reason are autoboxed to Integer. The constructor binds the runtime
 * to the instance, and every callback returns void without using the script's result.
 */
package com.pelmeria.gen.jp.co.synonor.comm.ble;

public class TNTBLEManager_TNTBLEManagerListener implements com.pelmeria.NativeScriptHashCodeProvider, jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
{
	public TNTBLEManager_TNTBLEManagerListener()
	{
		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public void onTNTBLEManagerStateUpdated(int state)
	{
		Object[] args = new Object[1];
		// The int is boxed to Integer, and the value is passed through without being interpreted
		// on this side.
		args[0] = state;
		com.pelmeria.Runtime.callJSMethod(this, "onTNTBLEManagerStateUpdated", void.class, args);
		return ;
	}

	@Override
	public void onTNTBLEPeripheralConnected(jp.co.synonor.comm.ble.TNTBLEManager manager, jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, jp.co.synonor.comm.ble.TNTDeviceInformation information)
	{
		Object[] args = new Object[3];
		args[0] = manager;
		args[1] = peripheral;
		args[2] = information;
		com.pelmeria.Runtime.callJSMethod(this, "onTNTBLEPeripheralConnected", void.class, args);
		return ;
	}

	@Override
	public void onTNTBLEPeripheralDisconnected(jp.co.synonor.comm.ble.TNTBLEManager manager, jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int status)
	{
		Object[] args = new Object[3];
		args[0] = manager;
		args[1] = peripheral;
		args[2] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onTNTBLEPeripheralDisconnected", void.class, args);
		return ;
	}

	@Override
	public void onTNTBLEPeripheralConnectionFailed(jp.co.synonor.comm.ble.TNTBLEManager manager, jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int errorCode)
	{
		Object[] args = new Object[3];
		args[0] = manager;
		args[1] = peripheral;
		args[2] = errorCode;
		com.pelmeria.Runtime.callJSMethod(this, "onTNTBLEPeripheralConnectionFailed", void.class, args);
		return ;
	}

	@Override
	public void onTNTBLEPeripheralConnectionIgnored(jp.co.synonor.comm.ble.TNTBLEManager manager, int reason)
	{
		// Unlike the other manager events with a peripheral, this one carries none, so the array
		// has two slots, not three.
		Object[] args = new Object[2];
		args[0] = manager;
		args[1] = reason;
		com.pelmeria.Runtime.callJSMethod(this, "onTNTBLEPeripheralConnectionIgnored", void.class, args);
		return ;
	}

	@Override
	public int hashCode__super()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals__super(Object other)
	{
		return super.equals(other);
	}

}
