/*
 * Test that plays a BLE scale on Robolectric's shadows to drive TNTBLEManager through a
 * connection. It enables the adapter, bonds the device, registers a listener and calls connect. It
 * then idles the manager's worker looper until a GATT link appears, adds a service with a
 * notifying characteristic and reports the link as connected. Next it waits for the manager's
 * write that starts with 0x01, answers it with a characteristic-changed notification, and waits on
 * a latch that either the connected or the failed callback releases.
 */
package jp.co.synonor.comm.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Does the app's part for the BLE scale library: creates the manager, connects to a scale and
 * prints its device information. The scale is played on Robolectric's BLE.
 * Run with: mvn -q test -Dtest=BleScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleScaleExample {

    @Test
    public void connectToAScale() throws Exception {
        // The adapter is enabled and the scale is marked bonded before the manager is created, so
        // the connect call finds a paired device on a working adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);

        // One count, released by the connected callback and also by the connection-failed one, so
        // the wait at the end ends early on either outcome.
        CountDownLatch connected = new CountDownLatch(1);
        TNTBLEManager manager = new TNTBLEManager(RuntimeEnvironment.getApplication());
        manager.setTNTBLEManagerListener(new TNTBLEManager.TNTBLEManagerListener() {
            public void onTNTBLEPeripheralConnected(TNTBLEManager m, TNTBLEPeripheral p, TNTDeviceInformation info) {
                System.out.println("connected: " + info.getModelName() + ", address " + info.getBluetoothAddress()
                        + ", software " + info.getSoftwareVersion() + ", firmware " + info.getFirmwareVersion());
                connected.countDown();
            }

            public void onTNTBLEPeripheralDisconnected(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
                System.out.println("disconnected: " + reason);
            }

            public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
                System.out.println("connection failed: " + reason);
                connected.countDown();
            }

            public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager m, int reason) {
                System.out.println("connection ignored: " + reason);
            }

            public void onTNTBLEManagerStateUpdated(int state) {
                System.out.println("manager state: " + state);
            }
        });
        // Only the scale's address is given; the other arguments are passed as null, 0 and false.
        manager.connect(scale.getAddress(), null, 0, false);

        // the scale: its GATT link comes up with the TNT service
        while (shadowOf(scale).getBluetoothGatts().isEmpty()) {
            // Runs the work queued on the manager's worker looper, again and again, until the
            // scale's shadow holds a GATT connection; the loop has no other exit.
            shadowOf(manager.workerHandler.getLooper()).idle();
        }
        // The first connection the manager opened to the scale; the service and the reply below
        // are played on it.
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = shadowOf(gatt);
        // The service and characteristic UUIDs and the characteristic's write and notify
        // properties are what the played scale offers; the descriptor uses the peripheral's own
        // descriptor UUID.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("273e510d-6b90-4779-83b8-b8bf1dadac35"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(TNTBLEPeripheral.descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Makes the service visible to the manager's service discovery on this link.
        link.addDiscoverableService(service);
        // Lets the manager switch on notifications for this characteristic on the shadow link.
        link.allowCharacteristicNotification(characteristic);
        // Reports a successful connection to the manager's GATT callback, which starts its own
        // steps on the link.
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // it answers the request for its device information
        while (link.getLatestWrittenBytes() == null || link.getLatestWrittenBytes()[0] != 0x01) {
            // Idles the worker looper until the manager has written something whose first byte is
            // 0x01; the reply below is sent only after that request.
            shadowOf(manager.workerHandler.getLooper()).idle();
        }
        // The scale's answer is set as the characteristic's value, then delivered by calling the
        // link's GATT callback directly, as an arriving notification would be.
        characteristic.setValue(new byte[] {0x01, 0, 0, 0x00, 0x01, 0x00, (byte) 0x99,
            0x6A, 0x16, 'R', 'D', '-', '9', '5', '3', 0, 0,
            0x6A, 0x29, 0x00, 0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xBB,
            0x6A, 0x2F, 0x12, 0x6A, 0x30, 0x21});
        link.getGattCallback().onCharacteristicChanged(gatt, characteristic);

        // Waits at most 10 seconds; the result is not checked, so the manager is destroyed whether
        // or not a callback arrived.
        connected.await(10, TimeUnit.SECONDS);
        manager.destroy();
    }
}
