/*
 * Maps adapter state broadcasts onto the manager's state while holding the manager's lock, so the
 * change can't interleave with the manager's other synchronized work. Turning on lifts only a
 * NOT_READY manager to READY and leaves any other state as it is. Turning off, or being off, first
 * cancels any connection and then sets NOT_READY.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Follows the Bluetooth adapter: READY while it is on, NOT_READY once it goes off. */
final class AdapterStateReceiver extends BroadcastReceiver {
    private final TNTBLEManager manager;

    AdapterStateReceiver(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra reads as ERROR, which matches neither branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        synchronized (manager) {
            if (state == BluetoothAdapter.STATE_ON) {
                if (manager.state == TNTBLEManager.TNTBLEManagerState.NOT_READY) {
                    manager.setState(TNTBLEManager.TNTBLEManagerState.READY);
                }
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                manager.cancelConnection();
                manager.setState(TNTBLEManager.TNTBLEManagerState.NOT_READY);
            }
        }
    }
}
