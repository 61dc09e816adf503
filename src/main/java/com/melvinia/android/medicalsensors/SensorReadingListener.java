/*
 * Turns sensor callbacks into JSON results for a progress listener. acceptSensorReadings builds
 * one object holding the sensor's bluetooth address, its battery status and a readings array with
 * the main reading first. readingJson converts each reading, adding a UTC timestamp, a SHA-1
 * checksum that is checked against the database for duplicates, and the measurement list. Success,
 * error and stop all set the shared MedicalSensors status to idle before they report, while
 * progress only forwards.
 */
package com.melvinia.android.medicalsensors;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReading;
import melvinia.hgc.sensors.SensorReadingProgress;
import melvinia.hgc.sensors.SensorReadingSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SensorReadingListener implements SensorListener {

    private static final String TAG = "MedicalSensors";
    private ProgressListener callbackContext;
    private String sensorBluetoothAddress;
    private MedicalSensorsDatabase db;
    /**
     * One SHA-1 instance is reused for every reading's checksum; digest() resets it after each
     * call, so no state carries over from one reading to the next.
     */
    private MessageDigest messageDigest;

    public SensorReadingListener(ProgressListener callbackContext,
                                 String sensorBluetoothAddress,
                                 MedicalSensorsDatabase db) {
        this.callbackContext = callbackContext;
        this.sensorBluetoothAddress = sensorBluetoothAddress;
        this.db = db;
        try {
            this.messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            this.messageDigest = null;
        }
    }

    @Override
    public void acceptSensorReadings(SensorReadingSink sink) {
        // Status goes back to idle before the result is built, as it also does in error and stop,
        // so every terminal callback leaves the shared status idle.
        MedicalSensors.updateStatus("idle");
        try {
            JSONObject toDo = new JSONObject();
            JSONObject id = new JSONObject();
            id.put("bluetoothAddress", sensorBluetoothAddress);
            toDo.put("id", id);
            toDo.put("batteryStatus", sink.getBatteryStatus());
            JSONArray readings = new JSONArray();
            SensorReading mainReading = sink.mainReading();
            if (mainReading != null) {
                JSONObject val = readingJson(mainReading);
                // Only the main reading carries the main flag, and it goes first in the array;
                // other readings leave the key out.
                val.put("main", true);
                readings.put(val);
            }
            for (SensorReading reading : sink.getOtherReadings()) {
                readings.put(readingJson(reading));
            }
            toDo.put("readings", readings);
            Log.d(TAG, "Got readings:" + toDo.toString());
            callbackContext.success(toDo);
        } catch (JSONException e) {
            Log.e(TAG, "Failure getting readings", e);
            callbackContext.error(e.toString());
        }
    }

    private JSONObject readingJson(SensorReading reading) throws JSONException {
        JSONObject val = new JSONObject();
        if (reading.getMeasurementTime() == null) {
            // A reading with no measurement time gets an empty date and no checksum or duplicate
            // keys, so duplicate detection covers only timestamped readings.
            val.put("date", "");
        } else {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Timestamps are cut to minute precision in UTC with a literal Z suffix, and seconds
            // are dropped.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            val.put("date", df.format(reading.getMeasurementTime()));
            // The checksum is the SHA-1 of the reading's checksum string, hex-encoded to 40
            // lowercase characters, and the database lookup is limited to this sensor's address.
            String checksum = bytesToHex(messageDigest.digest(reading.checkSumString().getBytes()));
            boolean duplicate = this.db.lookupReading(this.sensorBluetoothAddress, checksum);
            Log.e(TAG, "duplicate: " + Boolean.toString(duplicate));
            Log.e(TAG, "CHECKSUM: " + checksum);
            val.put("duplicate", duplicate);
            val.put("checksum", checksum);
        }
        JSONArray measurements = new JSONArray();
        for (SensorMeasurement m : reading.getMeasurements()) {
            JSONObject measurementHash = new JSONObject();
            String name = m.getType();
            String unit = m.getUnit();
            measurementHash.put("name", name);
            measurementHash.put("value", m.stringValue());
            if (m.getExtraInfo() != null) {

                JSONObject extraInfo = m.getExtraInfo();
                Iterator<String> keys = extraInfo.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = extraInfo.get(key);
                    // Extra-info keys are copied after name and value, so an extra key called
                    // value would overwrite it, while unit and designations, written below, always
                    // take precedence.
                    measurementHash.put(key, value);
                }

            }
            if (unit == null) unit = "";
            else if ("temp".equals(name) && unit.endsWith("C")) unit = "C";
            measurementHash.put("unit", unit);
            measurementHash.put("designations", new JSONArray(m.getDesignations()));
            measurements.put(measurementHash);
        }
        val.put("measurements", measurements);
        return val;
    }

    @Override
    public void error(Exception e) {
        MedicalSensors.updateStatus("idle");
        callbackContext.error(e.toString());
    }

    @Override
    public void progress(SensorReadingProgress p) {
        callbackContext.progress(p.toJSON());
    }

    public void stop() {
        MedicalSensors.updateStatus("idle");
        callbackContext.error("stopped");
    }

    private String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Each byte becomes two hex digits; a negative byte such as -1 formats as ff rather than a
        // sign-extended value.
        for (byte byt : bytes) result.append(String.format("%02x", byt));
        return result.toString();
    }
}
