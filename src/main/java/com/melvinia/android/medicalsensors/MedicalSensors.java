package com.melvinia.android.medicalsensors;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.SensorServiceException;
import melvinia.hgc.sensors.server.SensorServer;
import melvinia.util.SensorGlobalSettings;
import melvinia.wires.ConnectionFactory;

/**
 * The sensor plug-in that the scripts call: reads one sensor model at a Bluetooth address and
 * reports the readings to a ProgressListener. One reading runs at a time.
 */
public class MedicalSensors {

    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_READING = "reading";

    /**
     * Static, so it is shared by all instances; volatile, so any thread reads the latest value.
     */
    private static volatile String status = STATUS_IDLE;

    private final MedicalSensorsDatabase db;
    private final ConnectionFactory connectionFactory;
    private SensorServer server;
    private SensorReadingListener readingListener;

    public MedicalSensors(Context context) {
        this.db = new MedicalSensorsDatabase(context);
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.connectionFactory = new BluetoothConnectionFactory(manager.getAdapter());
    }

    static void updateStatus(String newStatus) {
        status = newStatus;
    }

    public static String getStatus() {
        return status;
    }

    /** How many stored readings a sensor may hand over, and whether it keeps several users. */
    public void setHistory(boolean multiUser, int maxReadings) {
        SensorGlobalSettings.setup(multiUser, maxReadings);
    }

    /**
     * Starts reading the model with this SensorRegistry id at the Bluetooth address; a model or
     * settings that the sensor library refuses reach the listener's error.
     */
    public synchronized void startReading(String modelId, String bluetoothAddress,
            ProgressListener listener) {
        SensorReadingListener sensorListener =
                new SensorReadingListener(listener, bluetoothAddress, db);
        SensorServer sensorServer = new SensorServer(sensorListener, connectionFactory);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("ident", bluetoothAddress);
        // Set before the start and put back to idle if the start is refused.
        updateStatus(STATUS_READING);
        try {
            sensorServer.startReading(modelId, new SensorReadingSink(), properties);
        } catch (SensorServiceException e) {
            updateStatus(STATUS_IDLE);
            listener.error(e.getMessage());
            return;
        }
        // Kept only after a successful start, so stopReading never reaches a refused server.
        server = sensorServer;
        readingListener = sensorListener;
    }

    /** Stops the reading in progress; its listener hears error("stopped"). */
    public synchronized void stopReading() {
        // With nothing running this does nothing.
        if (server != null) {
            server.stopReading();
            readingListener.stop();
            server = null;
            readingListener = null;
        }
    }
}
