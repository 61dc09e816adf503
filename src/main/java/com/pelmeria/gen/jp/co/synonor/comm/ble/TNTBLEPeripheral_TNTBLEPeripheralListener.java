/*
 * Bridges the peripheral listener interface to the script runtime, so each of its nine callbacks
 * reaches a same-named script method. These cover disconnection, UUID and user-information saves,
 * user-information reads, measurement completion, count and per-index reads, RSSI updates and
 * request failures. Seven of the nine callbacks end with a result and status int pair, placed last
 * in the array after the peripheral and any payload. The constructor registers the instance with
 * the runtime, and no callback reads a value back from the script.
 */
package com.pelmeria.gen.jp.co.synonor.comm.ble;

public class TNTBLEPeripheral_TNTBLEPeripheralListener implements com.pelmeria.NativeScriptHashCodeProvider, jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
{
	public TNTBLEPeripheral_TNTBLEPeripheralListener()
	{
		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public void onDisconnectionRequested(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int result, int status)
	{
		Object[] args = new Object[3];
		args[0] = peripheral;
		args[1] = result;
		args[2] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onDisconnectionRequested", void.class, args);
		return ;
	}

	@Override
	public void onUUIDSaved(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int userNumber, int result, int status)
	{
		// The array has four slots: the peripheral, then userNumber, result and status, with each
		// int boxed to Integer in declaration order.
		Object[] args = new Object[4];
		args[0] = peripheral;
		args[1] = userNumber;
		args[2] = result;
		args[3] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onUUIDSaved", void.class, args);
		return ;
	}

	@Override
	public void onUserInformationRetrieved(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, jp.co.synonor.comm.ble.TNTUserInformation information, int result, int status)
	{
		Object[] args = new Object[4];
		args[0] = peripheral;
		args[1] = information;
		args[2] = result;
		args[3] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onUserInformationRetrieved", void.class, args);
		return ;
	}

	@Override
	public void onUserInformationSaved(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, jp.co.synonor.comm.ble.TNTUserInformation information, int result, int status)
	{
		Object[] args = new Object[4];
		args[0] = peripheral;
		args[1] = information;
		args[2] = result;
		args[3] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onUserInformationSaved", void.class, args);
		return ;
	}

	@Override
	public void onMeasurementFinished(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int result, int status)
	{
		Object[] args = new Object[3];
		args[0] = peripheral;
		args[1] = result;
		args[2] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onMeasurementFinished", void.class, args);
		return ;
	}

	@Override
	public void onMeasurementCountRetrieved(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int count, int result, int status)
	{
		Object[] args = new Object[4];
		args[0] = peripheral;
		args[1] = count;
		args[2] = result;
		args[3] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onMeasurementCountRetrieved", void.class, args);
		return ;
	}

	@Override
	public void onMeasurementInformationRetrieved(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int index, jp.co.synonor.comm.ble.TNTMeasurementInformation information, int result, int status)
	{
		// This is the largest array here, with five slots. index comes before the information
		// object, so the script receives (peripheral, index, information, result, status) in that
		// order.
		Object[] args = new Object[5];
		args[0] = peripheral;
		args[1] = index;
		args[2] = information;
		args[3] = result;
		args[4] = status;
		com.pelmeria.Runtime.callJSMethod(this, "onMeasurementInformationRetrieved", void.class, args);
		return ;
	}

	@Override
	public void onRssiUpdated(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int rssi)
	{
		// The RSSI arrives as a plain int and is boxed unchanged, with no range check on this
		// side.
		Object[] args = new Object[2];
		args[0] = peripheral;
		args[1] = rssi;
		com.pelmeria.Runtime.callJSMethod(this, "onRssiUpdated", void.class, args);
		return ;
	}

	@Override
	public void onRequestFailed(jp.co.synonor.comm.ble.TNTBLEPeripheral peripheral, int errorCode)
	{
		// This callback carries only an errorCode, without the result and status pair that most of
		// the other callbacks supply.
		Object[] args = new Object[2];
		args[0] = peripheral;
		args[1] = errorCode;
		com.pelmeria.Runtime.callJSMethod(this, "onRequestFailed", void.class, args);
		return ;
	}

	@Override
	public int hashCode__super()
	{
		// Object is the direct superclass, so this is the identity hash of this listener instance.
		return super.hashCode();
	}

	@Override
	public boolean equals__super(Object other)
	{
		return super.equals(other);
	}

}
