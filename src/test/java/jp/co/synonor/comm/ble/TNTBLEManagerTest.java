/*
 * Runs TNTBLEManager under Robolectric through scanning, a direct bonded connection, a scan
 * timeout, a cancel racing a scan result, disconnection and adapter power changes. Each test acts
 * on the manager or the shadowed device, then reads the manager's reports in order through next(),
 * each a list of an event name and its arguments. In these tests an attempt reports state 2 when
 * it starts and state 1 when it ends in a connection or a failure. The connected event follows the
 * answer to the device-information request the manager sends.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TNTBLEManagerTest extends BleTestSupport {

    @Test
    public void scansAndConnects() throws Exception {
        manager.connect(0);
        assertEquals(Arrays.asList("state", 2), next());
        advertise("TNT_PAIR");
        bringUp();
        // The first request on the new link asks for device information, and the connection is
        // reported only after it is answered here.
        expectRequest((byte) TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION);
        answerBody(TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION, 0, 0, deviceInformation());
        assertEquals(Arrays.asList("state", 1), next());
        List<?> connected = (List<?>) next();
        assertEquals("connected", connected.get(0));
        // The connected event carries the peripheral and the device information parsed from the
        // answer body.
        TNTDeviceInformation info = (TNTDeviceInformation) connected.get(2);
        assertEquals("RD-953", info.getModelName());
        assertEquals("0001", info.getISMNVendor());
        assertEquals("0099", info.getISMNModel());
        assertEquals("00112233AABB", info.getBluetoothAddress());
        assertEquals("1.2", info.getSoftwareVersion());
        assertEquals("2.1", info.getFirmwareVersion());
        assertEquals(4, info.getMaxPersonMemory());
        assertEquals(2, ((TNTBLEPeripheral) connected.get(1)).getState());
    }

    @Test
    public void connectsStraightToABondedDevice() throws Exception {
        // Marking the device bonded lets connect by address skip the scan; without the bond the
        // same call fails, as the next test shows.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        manager.connect(ADDRESS, null, 0, false);
        assertEquals(Arrays.asList("state", 2), next());
        bringUp();
        expectRequest((byte) TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION);
        answerBody(TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION, 0, 0, deviceInformation());
        assertEquals(Arrays.asList("state", 1), next());
        assertEquals("connected", ((List<?>) next()).get(0));
    }

    @Test
    public void refusesADirectConnectionToADeviceNotBonded() throws Exception {
        manager.connect(ADDRESS, null, 0, false);
        // The failure carries no peripheral and code 5, and it is the first report, with no state
        // event before it.
        assertEquals(Arrays.asList("failed", null, 5), next());
        assertEquals(TNTBLEManager.TNTBLEManagerState.READY, manager.getState());
    }

    @Test
    public void failsWhenNoPeripheralAnswersTheScanAndIgnoresConnectsMeanwhile() throws Exception {
        manager.connect(0);
        assertEquals(Arrays.asList("state", 2), next());
        advertise("OTHER");
        // A second connect while the scan still runs is ignored with code 6 rather than starting
        // another attempt.
        manager.connect(0);
        assertEquals(Arrays.asList("ignored", 6), next());
        // The scan timeout runs on the worker looper, so idling it for six seconds fires it; the
        // manager then reports state 1, fails with code 4 and unregisters its scan callback.
        shadowOf(manager.workerHandler.getLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("state", 1), next());
        assertEquals(Arrays.asList("failed", null, 4), next());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanResultMeetingACancelIsDroppedWithoutLockingUp() throws Exception {
        manager.connect(0);
        assertEquals(Arrays.asList("state", 2), next());
        advertise("OTHER");
        Thread[] found = new Thread[1];
        Thread cancel = new Thread(() -> {
            synchronized (manager) {
                found[0] = new Thread(() -> {
                    try {
                        advertise("TNT_PAIR");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                found[0].setDaemon(true);
                found[0].start();
                // BLOCKED is taken as the scan-result thread waiting for the manager's monitor,
                // which this thread holds; only then is the cancel made to race the result.
                while (found[0].getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
                // If cancelConnection waited for the pending result it would deadlock, since that
                // result needs the lock held here; the 5 s join turns that into a failed
                // assertion, and the daemon threads keep it from holding the JVM open.
                manager.cancelConnection();
            }
        });
        cancel.setDaemon(true);
        cancel.start();
        cancel.join(5000);
        assertFalse("cancelConnection waits on the scan result", cancel.isAlive());
        found[0].join(5000);
        // Once the lock is released the result runs after the cancel and must leave no peripheral
        // behind.
        assertNull(manager.peripheral);
    }

    @Test
    public void reportsADisconnection() throws Exception {
        TNTBLEPeripheral peripheral = connectPeripheral();
        // A drop from the device side reports disconnected with the peripheral and 0 and clears
        // the manager's reference.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("disconnected", peripheral, 0), next());
        assertEquals(0, peripheral.getState());
        assertNull(manager.peripheral);
    }

    @Test
    public void cancelsAConnectionAndIsDestroyed() throws Exception {
        manager.connect(0);
        advertise("TNT_PAIR");
        bringUp();
        manager.cancelConnection();
        // The GATT disconnect follows the cancel, and after it the manager is READY with no
        // peripheral.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(TNTBLEManager.TNTBLEManagerState.READY, manager.getState());
        assertNull(manager.peripheral);
        manager.destroy();
        assertEquals(TNTBLEManager.TNTBLEManagerState.NOT_READY, manager.getState());
    }

    @Test
    public void followsTheAdapter() throws Exception {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        context.sendBroadcast(off);
        // The adapter broadcast is delivered on the main looper, which must be idled before the
        // state changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TNTBLEManager.TNTBLEManagerState.NOT_READY, manager.getState());
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        context.sendBroadcast(on);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TNTBLEManager.TNTBLEManagerState.READY, manager.getState());

        // off while a scale is connected: the link drops after it, and the manager stays NOT_READY
        connectPeripheral();
        context.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertNull(manager.peripheral);
        // The drop after power-off yields only state 0; heard stays empty, so no disconnected
        // event is reported.
        assertEquals(Arrays.asList("state", 0), next());
        assertTrue(heard.isEmpty());
        assertEquals(TNTBLEManager.TNTBLEManagerState.NOT_READY, manager.getState());
        context.sendBroadcast(on);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("state", 1), next());
    }

    @Test
    public void takesADeviceThatAdvertisesNoNameByItsAlias() throws Exception {
        shadowOf(device).setName("TNT_PAIR");
        manager.connect(0);
        // With an empty advertised name, the name set on the shadow device still matches TNT_PAIR,
        // and one GATT connection opens.
        advertise("");
        bringUp();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void choosesTheDefaultServiceForAPhoneInNoList() throws Exception {
        // Robolectric's device model is in none of the lists, so the default service and
        // characteristic UUIDs are chosen.
        ConnectionSpec spec = ConnectionSpec.getConnectionSpec(context);
        assertEquals(SERVICE, spec.serviceUuid);
        assertEquals(CHARACTERISTIC, spec.characteristicUuid);
    }
}
