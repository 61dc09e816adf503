/*
 * Drives one GATT link through the ConnectionState steps. connect opens GATT and listens for bond
 * changes; a connected event posts service discovery to the handler, discovery finds the
 * characteristic and posts notification enabling, and the descriptor write starts the
 * device-information sequence. After that, each public request wraps a TNTBLEMessageSequence:
 * setMessageSequence writes its request and onCharacteristicChanged hands the matching
 * notification back to it, while request refuses new work while one sequence is pending. Handler
 * tasks are tracked in pendingTasks so disconnect and close can remove them, and errors or link
 * loss pass through close and reach the Callback.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A TNT peripheral connected over GATT by {@link TNTBLEManager}.
 * <p>
 * Framing: every request is written to the service's characteristic as one value whose first
 * byte is the message id, followed by the request's payload. The peripheral answers by a
 * notification on the same characteristic: the message id, a result byte, a status byte, then the
 * answer's body (tag/value bytes where the request reads information). One request runs at a
 * time.
 */
public class TNTBLEPeripheral {

    /** Progress of the GATT connection. */
    enum ConnectionState {
        /**
         * The order the link moves through; only CONNECTING is tested, to gate discovery, while
         * state is the coarse value that requests and error handling test.
         */
        DISCONNECTED, CONNECTING, DISCOVERING, ENABLING_NOTIFICATION, CONNECTED
    }

    /** How the manager hears of this peripheral. */
    interface Callback {
        /**
         * Reported when the link fails before it was ready; reason is a GATT status from the
         * connection event or 5 for a setup failure.
         */
        void onConnectionFailed(int reason);

        /**
         * Reported when a ready link, or one being ended by disconnect, goes down; reason is the
         * GATT status or the error reason.
         */
        void onPeripheralDisconnected(TNTBLEPeripheral peripheral, int reason);

        void onPeripheralConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo);
    }

    /** The answers to the requests of a connected peripheral. */
    public interface TNTBLEPeripheralListener {
        /**
         * In each answer method, result and status are the second and third bytes of the
         * peripheral's answer, as unsigned values.
         */
        void onDisconnectionRequested(TNTBLEPeripheral peripheral, int result, int status);

        void onUUIDSaved(TNTBLEPeripheral peripheral, int userNumber, int result, int status);

        void onUserInformationRetrieved(TNTBLEPeripheral peripheral, TNTUserInformation information, int result, int status);

        void onUserInformationSaved(TNTBLEPeripheral peripheral, TNTUserInformation information, int result, int status);

        void onMeasurementFinished(TNTBLEPeripheral peripheral, int result, int status);

        void onMeasurementCountRetrieved(TNTBLEPeripheral peripheral, int count, int result, int status);

        void onMeasurementInformationRetrieved(TNTBLEPeripheral peripheral, int index, TNTMeasurementInformation information, int result, int status);

        void onRssiUpdated(TNTBLEPeripheral peripheral, int rssi);

        /**
         * errorCode is 5 when the peripheral is not ready or a write or RSSI read could not start,
         * 6 when another request is pending, or a GATT status from a failed write or RSSI read.
         */
        void onRequestFailed(TNTBLEPeripheral peripheral, int errorCode);
    }

    /**
     * Each id is sent as the first request byte and must come back as the first answer byte for
     * isAnswer to accept it.
     */
    static final int MESSAGE_DEVICE_INFORMATION = 0x01;
    static final int MESSAGE_RETRIEVE_USER_INFORMATION = 0x02;
    static final int MESSAGE_SAVE_USER_INFORMATION = 0x03;
    static final int MESSAGE_SAVE_UUID = 0x04;
    static final int MESSAGE_MEASUREMENT_COUNT = 0x05;
    static final int MESSAGE_MEASUREMENT_INFORMATION = 0x06;
    static final int MESSAGE_FINISH_MEASUREMENT = 0x07;
    static final int MESSAGE_REQUEST_DISCONNECTION = 0x08;

    /** The client characteristic configuration descriptor. */
    static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final TNTBLEManager manager;
    private final Handler handler;
    private final int deviceType;
    /**
     * One receiver instance, so the object registered in connect is the same one close
     * unregisters.
     */
    private final BroadcastReceiver receiver = new PeripheralReceiver(this);
    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * The sequence waiting for its answer, null when idle; read and replaced under this object's
     * lock.
     */
    private TNTBLEMessageSequence messageSequence;
    private TNTBLEPeripheralListener peripheralListener;
    /**
     * Lets a link that drops before becoming ready still report a disconnection rather than a
     * failed connection once disconnect was asked for.
     */
    private boolean disconnecting;

    final BluetoothDevice bluetoothDevice;
    /**
     * Tasks posted through post, kept so cancelPendingTasks can take them off the handler; the
     * list is locked on itself.
     */
    final ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    /** 0 disconnected, 1 connecting, 2 ready. */
    volatile int state;
    ConnectionState connectionState = ConnectionState.DISCONNECTED;
    TNTDeviceInformation deviceInformation;
    /**
     * Keeps the device-information sequence started once notifications are enabled.
     */
    Object deviceProvider;
    Callback listener;

    /**
     * deviceType is passed on to the start-up sequence and to the encoding of saved user
     * information.
     */
    public TNTBLEPeripheral(Context context, TNTBLEManager manager, Handler handler,
            BluetoothDevice device, int deviceType) {
        this.context = context;
        this.manager = manager;
        this.handler = handler;
        this.bluetoothDevice = device;
        this.deviceType = deviceType;
    }

    void setCallback(Callback callback) {
        this.listener = callback;
    }

    /** Registers the listener that hears the answers to this peripheral's requests. */
    public void setTNTBLEPeripheralListener(TNTBLEPeripheralListener listener) {
        this.peripheralListener = listener;
    }

    /**
     * Connects over GATT to the given service, or to the one that {@link ConnectionSpec} gives
     * for this phone when it is null.
     */
    void connect(UUID service) {
        // The spec is read again on every connect; an IOException becomes an
        // IllegalStateException, so the caller sees no checked exception.
        ConnectionSpec spec;
        try {
            spec = ConnectionSpec.getConnectionSpec(context);
        } catch (IOException e) {
            throw new IllegalStateException("no connection spec", e);
        }
        serviceUuid = service != null ? service : spec.serviceUuid;
        characteristicUuid = spec.characteristicUuid;
        // State becomes 1 before connectGatt, because a disconnection event that finds state 0 is
        // ignored, and a fast callback must see a connecting peripheral.
        setState(1);
        connectionState = ConnectionState.CONNECTING;
        // Registered before the connection starts so a bond formed during it is heard; close
        // unregisters it.
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        gatt = bluetoothDevice.connectGatt(context, false, new PeripheralGattCallback(this));
        // A null handle means no connection attempt was started.
        if (gatt == null) {
            throw new IllegalStateException("connectGatt refused");
        }
    }

    /**
     * state is also volatile, so the unsynchronized check in readRssi sees the latest value.
     */
    public synchronized int getState() {
        return state;
    }

    synchronized void setState(int state) {
        this.state = state;
    }

    /** Ends the connection; the callback hears of it once the link is down. */
    void disconnect() {
        // Set before gatt.disconnect so the later disconnection event is reported as a
        // disconnection even if the link was never ready.
        disconnecting = true;
        // Removes queued discovery or notification tasks so none of them runs against a link being
        // ended.
        cancelPendingTasks();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Drops the connection after an error and reports it to the callback. */
    synchronized void handleError(int reason) {
        // State 0 means the link is already closed, so a second error or a late callback reports
        // nothing twice.
        if (state == 0) {
            return;
        }
        // Read before close, which resets state to 0. For example, state 2 reports
        // onPeripheralDisconnected, while state 1 reports onConnectionFailed with the same reason.
        boolean wasReady = state == 2;
        close();
        if (listener != null) {
            if (wasReady) {
                listener.onPeripheralDisconnected(this, reason);
            } else {
                listener.onConnectionFailed(reason);
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is ignored so close can always finish.
     */
    private void close() {
        cancelPendingTasks();
        messageSequence = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        // State drops to 0 last, after the GATT handle and receiver are released.
        connectionState = ConnectionState.DISCONNECTED;
        setState(0);
    }

    private void cancelPendingTasks() {
        synchronized (pendingTasks) {
            for (Runnable task : pendingTasks) {
                handler.removeCallbacks(task);
            }
            pendingTasks.clear();
        }
    }

    /**
     * Added to the list before posting, so a cancel running at the same moment cannot miss a task
     * already queued on the handler.
     */
    private void post(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        handler.post(task);
    }

    /** Starts the sequence by writing its request; null ends the current one. */
    synchronized void setMessageSequence(TNTBLEMessageSequence sequence) {
        // Stored before the write so the answering notification can be matched.
        // onCharacteristicChanged needs this lock, so it cannot act on the answer until this
        // method returns.
        messageSequence = sequence;
        if (sequence == null) {
            return;
        }
        // Needs the characteristic found in onServicesDiscovered. A null gatt or a false return
        // from writeCharacteristic fails the sequence with 5 at once, still holding this lock.
        characteristic.setValue(sequence.request());
        if (gatt == null || !gatt.writeCharacteristic(characteristic)) {
            Log.i("TNTBLE", "failed to write characteristic");
            messageSequence = null;
            sequence.fail(5);
        }
    }

    /**
     * A connected event starts discovery only while CONNECTING, so a repeated connected event
     * later is ignored; a connected event with a non-success status goes to handleError with that
     * status.
     */
    void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS && connectionState == ConnectionState.CONNECTING) {
                post(new DiscoverServicesTask(this, g));
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                handleError(status);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Callback callback;
            boolean reportDisconnection;
            // The decision and close happen under the lock so they cannot interleave with
            // handleError; the callback itself runs after the lock is released.
            synchronized (this) {
                if (state == 0) {
                    return;
                }
                // For example, a drop during discovery with state 1 and no disconnect call reports
                // onConnectionFailed(5); after disconnect it reports onPeripheralDisconnected with
                // the GATT status.
                reportDisconnection = state == 2 || disconnecting;
                callback = listener;
                close();
            }
            if (callback != null) {
                if (reportDisconnection) {
                    callback.onPeripheralDisconnected(this, status);
                } else {
                    callback.onConnectionFailed(5);
                }
            }
        }
    }

    /**
     * A failed discovery, a missing service or a missing characteristic all end in handleError(5),
     * which reports a failed connection because state is not yet 2.
     */
    void onServicesDiscovered(BluetoothGatt g, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handleError(5);
            return;
        }
        BluetoothGattService service = g.getService(serviceUuid);
        characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.i("TNTBLE", "service not found: " + serviceUuid);
            handleError(5);
            return;
        }
        connectionState = ConnectionState.ENABLING_NOTIFICATION;
        // Notification enabling runs as a handler task rather than inside this GATT callback.
        post(new EnableNotificationTask(this));
    }

    /**
     * A successful descriptor write marks the link CONNECTED and sends the device-information
     * request; until state is 2, request still refuses other work.
     */
    void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handleError(5);
            return;
        }
        connectionState = ConnectionState.CONNECTED;
        // start-up: read the device information
        DeviceInformationSequence sequence = new DeviceInformationSequence(deviceType);
        deviceProvider = sequence;
        sequence.setListener(new MessageSequenceListener(this));
        setMessageSequence(sequence);
    }

    /**
     * A descriptor read only matters when it fails, which drops the link with reason 5.
     */
    void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handleError(5);
        }
    }

    /**
     * A successful write needs nothing here, since the sequence waits for its notification; a
     * failed one clears the pending sequence and fails it with the GATT status outside the lock.
     */
    void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        TNTBLEMessageSequence sequence;
        synchronized (this) {
            sequence = messageSequence;
        }
        if (status != BluetoothGatt.GATT_SUCCESS && sequence != null) {
            synchronized (this) {
                messageSequence = null;
            }
            sequence.fail(status);
        }
    }

    /**
     * Notifications that do not answer the pending sequence are dropped. For example, with request
     * 0x05 pending, the value {0x05, 0x00, 0x00, 0x03} is accepted and its body {0x03} gives a
     * count of 3.
     */
    void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        TNTBLEMessageSequence sequence;
        synchronized (this) {
            sequence = messageSequence;
            if (sequence == null || !sequence.isAnswer(value)) {
                return;
            }
            // the peripheral is free for the next request before anyone hears the answer
            messageSequence = null;
        }
        // Called outside the lock, so a listener that starts the next request, which takes this
        // lock, finds the peripheral idle.
        sequence.onAnswer(value);
    }

    /**
     * With no listener the RSSI result is discarded; otherwise a non-success status is reported as
     * a request failure carrying that status.
     */
    void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        if (peripheralListener == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            peripheralListener.onRssiUpdated(this, rssi);
        } else {
            peripheralListener.onRequestFailed(this, status);
        }
    }

    /** After a bond has formed, a ready peripheral looks up its services again. */
    void onBroadcast(Context context, Intent intent) {
        // The -1 default means an intent without a bond state never matches; only this
        // peripheral's device reaching BOND_BONDED while a GATT handle exists counts.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && device.equals(bluetoothDevice) && gatt != null
                && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_BONDED) {
            // Posted through post, so close and disconnect can remove it like the other tasks.
            post(new DiscoverServicesIfReadyTask(this, gatt));
        }
    }

    // ---- requests, each answered through TNTBLEPeripheralListener

    public void retrieveUserInformation(int userNumber) {
        // The request is two bytes, id 0x02 and the user number truncated to one byte, and the
        // whole body is parsed as user information.
        request(new TNTBLEMessageSequence(MESSAGE_RETRIEVE_USER_INFORMATION, userNumber) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                peripheralListener.onUserInformationRetrieved(TNTBLEPeripheral.this,
                        TNTUserInformation.parse(body), result, status);
                return true;
            }
        });
    }

    public void saveUserInformation(final TNTUserInformation information) {
        // Framing of the save request, id first, is left to TNTUserInformation.encode, which also
        // takes the device type.
        byte[] request = TNTUserInformation.encode(MESSAGE_SAVE_USER_INFORMATION, information, deviceType);
        request(new TNTBLEMessageSequence(request) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                peripheralListener.onUserInformationSaved(TNTBLEPeripheral.this, information, result, status);
                return true;
            }
        });
    }

    public void saveUUID(final int userNumber, UUID uuid) {
        // Eighteen bytes: the id, the user number, then the UUID's 16 bytes in ByteBuffer's
        // default big-endian order. For example, user 3 gives 0x04, 0x03, then the most
        // significant half and then the least significant half.
        ByteBuffer request = ByteBuffer.allocate(18);
        request.put((byte) MESSAGE_SAVE_UUID).put((byte) userNumber)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        request(new TNTBLEMessageSequence(request.array()) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                peripheralListener.onUUIDSaved(TNTBLEPeripheral.this, userNumber, result, status);
                return true;
            }
        });
    }

    public void retrieveMeasurementCount() {
        request(new TNTBLEMessageSequence(MESSAGE_MEASUREMENT_COUNT) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                // The first body byte, unsigned, so 0xC8 gives 200; an empty body gives 0.
                int count = body.length > 0 ? body[0] & 0xFF : 0;
                peripheralListener.onMeasurementCountRetrieved(TNTBLEPeripheral.this, count, result, status);
                return true;
            }
        });
    }

    public void retrieveMeasurementInformation(final int index) {
        // The constructor keeps only the index's low byte, so index 300 is sent as 44 while the
        // listener is still told 300.
        request(new TNTBLEMessageSequence(MESSAGE_MEASUREMENT_INFORMATION, index) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                // The unit comes from the device information once it is known, and falls back to
                // kilograms before that.
                int unit = deviceInformation != null ? deviceInformation.getUnitBit() : TNTUnit.KILOGRAM;
                peripheralListener.onMeasurementInformationRetrieved(TNTBLEPeripheral.this, index,
                        TNTMeasurementInformationBase.parse(unit, body), result, status);
                return true;
            }
        });
    }

    public void finishMeasurement() {
        request(new TNTBLEMessageSequence(MESSAGE_FINISH_MEASUREMENT) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                peripheralListener.onMeasurementFinished(TNTBLEPeripheral.this, result, status);
                return true;
            }
        });
    }

    public void requestDisconnection() {
        request(new TNTBLEMessageSequence(MESSAGE_REQUEST_DISCONNECTION) {
            @Override
            boolean handle(int result, int status, byte[] body) {
                peripheralListener.onDisconnectionRequested(TNTBLEPeripheral.this, result, status);
                return true;
            }
        });
    }

    public void readRssi() {
        // Needs state 2 and a GATT handle, and a false return means no read was started; all these
        // cases report failure 5 at once, while a started read answers later in onReadRemoteRssi.
        if (state != 2 || gatt == null || !gatt.readRemoteRssi()) {
            if (peripheralListener != null) {
                peripheralListener.onRequestFailed(this, 5);
            }
        }
    }

    /** Runs a request when the peripheral is ready and idle; otherwise the request fails. */
    private synchronized void request(TNTBLEMessageSequence sequence) {
        sequence.setListener(new RequestListener());
        if (state != 2 || messageSequence != null) {
            sequence.fail(state != 2 ? 5 : 6);
            return;
        }
        setMessageSequence(sequence);
    }

    /** Reports a request's failure. */
    private final class RequestListener implements TNTBLEMessageSequence.TNTBLEMessageSequenceListener {
        @Override
        public void onSequenceCanceled(int reason) {
            onSequenceFailed(reason);
        }

        /**
         * Nothing to do on completion, because each request's handle has already delivered the
         * answer.
         */
        @Override
        public void onSequenceComplete(int successCount) {
        }

        @Override
        public void onSequenceFailed(int resultCode) {
            // Failures are dropped when no listener is registered.
            if (peripheralListener != null) {
                peripheralListener.onRequestFailed(TNTBLEPeripheral.this, resultCode);
            }
        }
    }
}
