/*
 * Connects to a glucometer over a Bluetooth serial port connection and hands the open streams to a
 * processor that downloads the stored readings. The base class opens the connection using
 * connectionParameters and the two wait hooks. For each connection, getStreamConnectionProcessor
 * pairs a new processor writing into the given sink with the shared static factory. For each pair
 * of streams that factory builds interruptible input, a link layer and a device adapter.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.internal.InterruptibleInputStream;
import melvinia.hgc.sensors.readers.AbstractStreamReader;
import melvinia.wires.ConnectionFactory;
import melvinia.wires.connections.StreamConnectionProcessor;

/**
 * Read myGlucoHealth glucometer over a Bluetooth
 * serial port connection.
 * <p>
 */
public class MyglucohealthGlucometerReader extends AbstractStreamReader {

    /**
     * Blue thooth serial port.
     */
    private static final int SERVICE_CHANNEL = 1;

    /**
     * Default protocol implementation factory.
     */
    private static MyglucohealthDeviceAdapterFactory deviceAdapterFactory = new MyglucohealthDeviceAdapterFactory() {
        // Builds a new stream, link layer and device adapter on every call, so no protocol state
        // is shared between connections; the wrapped stream must be usable as the link layer's
        // timeout input stream.
        public MyglucohealthDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {

            InterruptibleInputStream interruptibleInputStream =
                    InterruptibleInputStream.create().wrappingStream(in).build();
            MyglucohealthLinkLayerAdapter linkLayerAdapter =
                    new MyglucohealthLinkLayerAdapter(interruptibleInputStream, out);
            return new MyglucohealthDeviceAdapter(linkLayerAdapter);
        }
    };

    public MyglucohealthGlucometerReader(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    @Override
    protected Map<String, String> connectionParameters() {
        // The host is the meter's Bluetooth address, and the port is the serial port service
        // channel, sent as text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("protocol", "btspp");
        params.put("port", String.valueOf(SERVICE_CHANNEL));
        params.put("host", getMacAddress());
        return params;
    }

    @Override
    protected void waitBetweenConnectionTries() throws InterruptedException {
        // Wait 1000ms
        Thread.sleep(1000);
    }

    /**
     * Wait 5s before connecting.
     */
    @Override
    public void waitBeforeConnection() throws InterruptedException {
        // Gives the meter time to become ready after discovery before the first connection
        // attempt.
        Thread.sleep(5000);
    }

    @Override
    protected StreamConnectionProcessor getStreamConnectionProcessor(final SensorReadingSink sensorReadingSink,
            SensorListener sensorListener) {
        // A new processor is created for each connection so that its buffered record list belongs
        // to that connection's sink only.
        return MyglucohealthProcessorAdapter.create()
                .usingProcessor(new MyglucohealthProcessor(sensorReadingSink))
                .usingDeviceAdapterFactory(deviceAdapterFactory).build();
    }
}
