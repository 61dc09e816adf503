package com.melvinia.android.medicalsensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import melvinia.wires.ConnectionFactory;
import melvinia.wires.ConnectionMode;
import melvinia.wires.ServiceConnectionHandle;
import melvinia.wires.StreamConnectionHandle;
import melvinia.wires.connections.ConnectionClosedException;

/**
 * Opens the sensor readers' connections over Bluetooth RFCOMM: a socket to the sensor for a
 * stream connection, a listening server socket for a service connection.
 */
public class BluetoothConnectionFactory implements ConnectionFactory {

    /**
     * The serial-port profile service, used when "port" is not a 32-digit UUID.
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The health-device profile's sink service.
     */
    static final UUID HDP_SINK_UUID = UUID.fromString("00001402-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;

    public BluetoothConnectionFactory(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * "port" is a 32-hex-digit service UUID, or an RFCOMM channel number, which Android reaches
     * through the serial-port service; "authenticate" set to "false" asks for an insecure socket.
     */
    @Override
    public StreamConnectionHandle openStreamConnection(Map<String, String> params,
            ConnectionMode connectionMode) throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(params.get("host"));
        String port = params.get("port");
        // Any other port, whether a channel number or missing, falls back to the serial-port UUID;
        // the number itself is not used.
        UUID uuid = port != null && port.length() == 32 ? serviceUuid(port) : SERIAL_PORT_UUID;
        // Only the exact string "false" picks the insecure socket; a missing or other value keeps
        // authentication.
        BluetoothSocket socket = "false".equals(params.get("authenticate"))
                ? device.createInsecureRfcommSocketToServiceRecord(uuid)
                : device.createRfcommSocketToServiceRecord(uuid);
        try {
            socket.connect();
            return new SocketHandle(socket);
        } catch (IOException e) {
            // Closed here on failure, because the caller never receives the socket.
            socket.close();
            throw e;
        }
    }

    /**
     * Listens under "name" (or "serviceName") for the service UUID in "port", or for the
     * health-device profile's sink when "serviceName" names that profile.
     */
    @Override
    public ServiceConnectionHandle openServiceConnection(Map<String, String> params)
            throws IOException {
        String serviceName = params.get(SERVICE_CONNETION_PARAM_SERVICE_NAME);
        // A "name" key that is present wins even when its value is null.
        String name = params.containsKey("name") ? params.get("name") : serviceName;
        UUID uuid = HEALTH_PROFILE_SOURCE_SERVICE_NAME.equals(serviceName)
                ? HDP_SINK_UUID : serviceUuid(params.get("port"));
        return new ServerHandle(adapter.listenUsingRfcommWithServiceRecord(name, uuid));
    }

    /** A UUID written as 32 hex digits, or a 16-bit short form on the Bluetooth base UUID. */
    static UUID serviceUuid(String port) {
        // Short form: "1101" becomes 00001101-0000-1000-8000-00805f9b34fb; above 7FFFFFFF parseInt
        // throws.
        String hex = port.length() == 32 ? port : String.format("%08x00001000800000805f9b34fb",
                Integer.parseInt(port, 16));
        // Unsigned parsing because a half with its top bit set, such as 800000805f9b34fb, is
        // larger than Long.MAX_VALUE.
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16));
    }

    private static class SocketHandle implements StreamConnectionHandle {
        private final BluetoothSocket socket;

        SocketHandle(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static class ServerHandle implements ServiceConnectionHandle {
        private final BluetoothServerSocket serverSocket;
        private volatile boolean closed;
        private volatile Thread acceptingThread;

        ServerHandle(BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        /** Blocks until a device connects; a close from another thread ends the wait. */
        @Override
        public StreamConnectionHandle acceptConnection() throws IOException {
            // Recorded so that close on another thread can find and interrupt the waiter.
            acceptingThread = Thread.currentThread();
            try {
                return new SocketHandle(serverSocket.accept());
            } catch (IOException e) {
                // An accept that fails after close is reported as a closed connection, not as an
                // I/O error.
                if (closed) {
                    throw new ConnectionClosedException("service connection closed");
                }
                throw e;
            } finally {
                acceptingThread = null;
            }
        }

        @Override
        public void close() throws IOException {
            // Set before the socket closes, so the waiter's failure is already seen as a close.
            closed = true;
            serverSocket.close();
            // Read once, because the waiter may clear the field at any moment.
            Thread waiting = acceptingThread;
            if (waiting != null) {
                waiting.interrupt();
            }
        }
    }
}
