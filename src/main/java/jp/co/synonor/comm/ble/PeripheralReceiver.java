/*
 * Android broadcast receiver that hands every received intent, with its context, to the
 * TNTBLEPeripheral it was built for, whose onBroadcast does all the handling.
 */
package jp.co.synonor.comm.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PeripheralReceiver
  extends BroadcastReceiver
{
  private TNTBLEPeripheral peripheral;
  
  PeripheralReceiver(TNTBLEPeripheral peripheral)
  {
    this.peripheral = peripheral;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    peripheral.onBroadcast(context, intent);
  }
}
