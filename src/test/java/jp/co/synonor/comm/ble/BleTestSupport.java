/*
 * Base class for BLE manager tests on Robolectric: it enables the shadow Bluetooth adapter, builds
 * a TNTBLEManager whose listener events go as lists into a blocking queue, and plays the
 * peripheral's side of the exchange. The steps answer the LE scan with an advertisement, bring up
 * the GATT link with the TNT service, wait for each request the manager writes and notify the
 * answers. Each step waits for what the manager did after the one before, running the manager's
 * worker looper while it polls, so they must run in the order connectPeripheral follows. The
 * worker looper is quit after each test.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays a TNT peripheral on Robolectric's BLE for the manager's tests, and records what the
 * manager's and the peripheral's listeners hear.
 */
public abstract class BleTestSupport {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final UUID SERVICE = UUID.fromString("273e510d-6b90-4779-83b8-b8bf1dadac35");
    static final UUID CHARACTERISTIC = UUID.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events may arrive from the worker thread, so they go into a blocking queue that next reads
     * with a timeout.
     */
    protected final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    protected TNTBLEManager manager;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic characteristic;

    @Before
    public void setUpManager() throws Exception {
        // Bluetooth must be enabled before the manager is built; device is the remote device the
        // shadow adapter hands out for ADDRESS.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new TNTBLEManager(context);
        manager.setTNTBLEManagerListener(new TNTBLEManager.TNTBLEManagerListener() {
            public void onTNTBLEPeripheralConnected(TNTBLEManager m, TNTBLEPeripheral p, TNTDeviceInformation info) {
                heard.add(Arrays.asList("connected", p, info));
            }

            public void onTNTBLEPeripheralDisconnected(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
                heard.add(Arrays.asList("disconnected", p, reason));
            }

            public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
                heard.add(Arrays.asList("failed", p, reason));
            }

            public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager m, int reason) {
                heard.add(Arrays.asList("ignored", reason));
            }

            public void onTNTBLEManagerStateUpdated(int state) {
                heard.add(Arrays.asList("state", state));
            }
        });
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    @After
    public void quitWorker() {
        // Ends the manager's worker looper after each test.
        manager.workerHandler.getLooper().quit();
    }

    /** The next event that a listener heard, as a list: its name, then its arguments. */
    protected Object next() throws InterruptedException {
        // Waits up to ten seconds and fails with "nothing was heard" when no event arrives.
        Object event = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was heard", event);
        return event;
    }

    /** Lets the manager's worker thread run what is due. */
    protected void idleWorker() {
        // idle runs only the tasks already due on the worker looper.
        ShadowLooper worker = shadowOf(manager.workerHandler.getLooper());
        worker.idle();
    }

    /** Answers the LE scan with this device advertising the given name. */
    protected void advertise(String name) throws Exception {
        // Polls every 10 ms for up to ten seconds, running the worker each time, until the manager
        // has registered an LE scan callback.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()) {
            assertTrue("the manager scans", System.currentTimeMillis() < end);
            idleWorker();
            Thread.sleep(10);
        }
        // The name goes after the first three bytes as one structure: a length byte counting the
        // type byte and the name, type 9, then the name; "TNT_PAIR" has 8 characters, so its
        // length byte is 9.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 1, 6});
        record.write(name.length() + 1);
        record.write(9);
        record.write(name.getBytes());
        // getSingleLeScanCallback expects exactly one registered callback; the device is reported
        // with an RSSI of -60.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(device, -60, record.toByteArray());
    }

    /** Waits for the GATT connection, then plays the link coming up with the TNT service. */
    protected void bringUp() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Waits until the manager has opened a GATT connection to the device, then takes that
        // first connection.
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            assertTrue("the peripheral connects", System.currentTimeMillis() < end);
            idleWorker();
            Thread.sleep(10);
        }
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic can be written and can notify; allowCharacteristicNotification lets
        // the shadow accept the manager's request for its notifications.
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(TNTBLEPeripheral.descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt().addDiscoverableService(service);
        shadowGatt().allowCharacteristicNotification(characteristic);
        // The connection comes up only after the service can be discovered.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    protected ShadowBluetoothGatt shadowGatt() {
        return shadowOf(gatt);
    }

    /** Waits for the app to write this request to the characteristic. */
    protected void expectRequest(byte... request) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Only the latest write is compared, so a request overwritten before a poll is missed; at
        // the deadline assertArrayEquals fails and shows both arrays.
        while (!Arrays.equals(request, shadowGatt().getLatestWrittenBytes())) {
            if (System.currentTimeMillis() > end) {
                assertArrayEquals(request, shadowGatt().getLatestWrittenBytes());
            }
            idleWorker();
            Thread.sleep(10);
        }
    }

    /** Notifies the answer: message id, result, status, body. */
    protected void answer(int messageId, int result, int status, int... body) {
        // Each body value keeps only its low byte, so 0x1FF is sent as 0xFF.
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        answerBody(messageId, result, status, bytes);
    }

    protected void answerBody(int messageId, int result, int status, byte[] body) {
        // The value is message id, result and status, then the body, so a 2 byte body makes 5
        // bytes; the change is delivered straight to the manager's GATT callback.
        byte[] value = new byte[3 + body.length];
        value[0] = (byte) messageId;
        value[1] = (byte) result;
        value[2] = (byte) status;
        System.arraycopy(body, 0, value, 3, body.length);
        characteristic.setValue(value);
        shadowGatt().getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Device information: vendor 0x0001, model 0x0099, name, address, versions, unit kg. */
    static byte[] deviceInformation() {
        return new byte[] {0x00, 0x01, 0x00, (byte) 0x99,
            0x6A, 0x16, 'R', 'D', '-', '9', '5', '3', 0, 0,
            0x6A, 0x29, 0x00, 0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xBB,
            0x6A, 0x2F, 0x12,
            0x6A, 0x30, 0x21,
            0x6A, 0x15, 0, 0, 0, 1,
            0x63, 0x32, 4};
    }

    /** Scans, connects and reads the device information; returns the peripheral. */
    protected TNTBLEPeripheral connectPeripheral() throws Exception {
        // Events heard before "connected", such as state updates, are read and discarded by the
        // loop below; the peripheral is the second element of the connected event.
        manager.connect(0);
        advertise("TNT_PAIR");
        bringUp();
        expectRequest((byte) TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION);
        answerBody(TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION, 0, 0, deviceInformation());
        Object event;
        do {
            event = next();
        } while (!"connected".equals(((java.util.List<?>) event).get(0)));
        return (TNTBLEPeripheral) ((java.util.List<?>) event).get(1);
    }
}
