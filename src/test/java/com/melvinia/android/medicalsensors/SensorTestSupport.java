/*
 * Plays the sensor's side of Robolectric's shadow Bluetooth sockets so that tests can drive a
 * fresh MedicalSensors byte by byte. A test first calls one of the two connection helpers to fill
 * fromApp and toApp, and only then uses send, receive, expect or serve, which read and write those
 * streams. Whatever MedicalSensors reports lands in the Listener's queues. serve polls those
 * queues to know when to stop, and tests drain them with next or reading.
 */
package com.melvinia.android.medicalsensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Plays a sensor at Robolectric's Bluetooth sockets for the MedicalSensors tests, and records
 * what the scripts' listener hears.
 */
public abstract class SensorTestSupport {

    static final String ADDRESS = "00:11:22:33:44:55";

    protected MedicalSensors sensors;
    protected final Listener listener = new Listener();
    protected InputStream fromApp;
    protected OutputStream toApp;

    @Before
    public void setUpSensors() {
        sensors = new MedicalSensors(RuntimeEnvironment.getApplication());
        sensors.setHistory(false, 1);
        // Both fields are static and outlive a test. Clearing them keeps an earlier test's server
        // socket or refusal out of this one, and playIncomingConnection waits on the null.
        ListeningAdapter.serverSocket = null;
        ListeningAdapter.refusal = null;
    }

    /** The socket that the app's stream connection to the sensor gets. */
    protected void playOutgoingConnection() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow socket's sink collects the bytes the app writes, and its feeder supplies the
        // bytes the app reads.
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /** Waits for the app to listen, then connects the sensor to its server socket. */
    protected void playIncomingConnection() throws Exception {
        // Polls every 20 ms for up to 10 s, since the app may open its server socket only after
        // this call. The assert then fails if it never did.
        long end = System.currentTimeMillis() + 10000;
        while (ListeningAdapter.serverSocket == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("the app listens", ListeningAdapter.serverSocket);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // deviceConnected on the shadow server socket connects the device and returns the
        // connection's socket, whose streams are wired as for an outgoing connection.
        BluetoothSocket socket = shadowOf(ListeningAdapter.serverSocket).deviceConnected(device);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    protected void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    protected void send(String ascii) throws IOException {
        send(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Collects exactly count bytes, possibly over several reads: with count 4, a read of 2 and
     * then another of 2 leaves read at 4 and ends the loop. After 30 s it throws an AssertionError
     * naming how many bytes arrived.
     */
    protected byte[] receive(int count) throws IOException {
        byte[] data = new byte[count];
        int read = 0;
        long end = System.currentTimeMillis() + 30000;
        while (read < count) {
            // Reading only when bytes are available keeps read from blocking, so the deadline can
            // still be checked.
            if (fromApp.available() == 0) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app wrote " + read + " of " + count + " bytes");
                }
                Thread.yield();
                continue;
            }
            int n = fromApp.read(data, read, count - read);
            if (n < 0) {
                throw new IOException("app closed after " + read + " bytes");
            }
            read += n;
        }
        return data;
    }

    protected void expect(byte[] request) throws IOException {
        // Reads exactly request.length bytes, so anything the app wrote after them stays for the
        // next receive.
        assertArrayEquals(request, receive(request.length));
    }

    protected void expect(String ascii) throws IOException {
        expect(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    /** Answers the app's requests until the listener hears an end. */
    protected void serve(Responder device) throws Exception {
        // One wrapper serves the whole loop. The responder reads one request from it per call and
        // returns the reply bytes, or null to stay silent.
        java.io.DataInputStream in = new java.io.DataInputStream(fromApp);
        long end = System.currentTimeMillis() + 60000;
        // Stops as soon as the listener holds a success or an error, or after 60 s without raising
        // anything, in which case a later next reports the silence. If a responder reads only part
        // of the waiting bytes, the rest triggers another answer call.
        while (listener.events.isEmpty() && System.currentTimeMillis() < end) {
            if (fromApp.available() > 0) {
                byte[] reply = device.answer(in);
                if (reply != null) {
                    send(reply);
                }
            } else {
                Thread.sleep(5);
            }
        }
    }

    interface Responder {
        byte[] answer(java.io.DataInputStream request) throws IOException;
    }

    /** The value of the named measurement in the reading at this index. */
    static String value(JSONObject json, int reading, String name) throws Exception {
        // Expects readings[reading].measurements to exist, and a missing key or index throws a
        // JSONException. The first measurement whose name matches is the one returned.
        org.json.JSONArray measurements =
                json.getJSONArray("readings").getJSONObject(reading).getJSONArray("measurements");
        for (int i = 0; i < measurements.length(); i++) {
            if (name.equals(measurements.getJSONObject(i).getString("name"))) {
                return measurements.getJSONObject(i).getString("value");
            }
        }
        throw new AssertionError("no " + name + " in " + json);
    }

    /**
     * Narrows each int to a byte so tests can write 0xFF instead of -1. Larger values keep only
     * their low eight bits, so 256 becomes 0.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Keeps the server socket that the app listens on, so that a test can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        static volatile BluetoothServerSocket serverSocket;
        static volatile IOException refusal;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            if (refusal != null) {
                throw refusal;
            }
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            serverSocket = socket;
            return socket;
        }
    }

    /** The scripts' side: what MedicalSensors reports. */
    static class Listener implements ProgressListener {
        /**
         * Successes and errors share one queue in arrival order, with readings as JSONObject and
         * errors as String. Progress goes to its own queue so that it does not end serve.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        final BlockingQueue<JSONObject> progress = new LinkedBlockingQueue<JSONObject>();

        @Override
        public void success(JSONObject reading) {
            events.add(reading);
        }

        @Override
        public void error(String message) {
            events.add(message);
        }

        @Override
        public void progress(JSONObject p) {
            progress.add(p);
        }

        Object next() throws InterruptedException {
            // Waits up to 30 s for the next success or error and fails the test if none comes.
            Object event = events.poll(30, TimeUnit.SECONDS);
            assertNotNull("the listener heard nothing", event);
            return event;
        }

        JSONObject reading() throws Exception {
            Object event = next();
            if (!(event instanceof JSONObject)) {
                throw new AssertionError("expected a reading, got " + event);
            }
            return (JSONObject) event;
        }
    }
}
