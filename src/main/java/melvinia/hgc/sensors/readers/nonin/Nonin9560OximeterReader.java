package melvinia.hgc.sensors.readers.nonin;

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
 * The 9560 pulse oximeter reader.
 */
public class Nonin9560OximeterReader extends AbstractStreamReader {
    /**
     * The Bluetooth RFCOMM channel, passed as the connection port.
     */
    private static final int SERVICE_CHANNEL = 1;

    public Nonin9560OximeterReader(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * This factory is static, so it and its stateless command factory are shared by every reader
     * instance.
     */
    private static Nonin9560DeviceAdapterFactory deviceAdapterFactory = new Nonin9560DeviceAdapterFactory() {

        private final Nonin9560CommandFactory commandFactory = new Nonin9560CommandFactory();

        @Override
        public Nonin9560DeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {
            // The wrapped stream is what the link adapter reads from with timeouts, and it lets
            // blocking reads be interrupted.
            InterruptibleInputStream interruptibleStream =
                    InterruptibleInputStream.create().wrappingStream(in).build();

            return new Nonin9560DeviceAdapter(new Nonin9560LinkLayerAdapter(interruptibleStream, out),
                    commandFactory);
        }

    };

    /**
     * Wait for a period of time before attempting a new connection to the sensor.
     *
     * @throws InterruptedException If the current thread is interrupted.
     */
    @Override
    protected void waitBetweenConnectionTries() throws InterruptedException {

        // This delay paces reconnect attempts so a missing sensor is not polled in a tight loop.
        final long RETRY_DELAY = 3000; // 3 seconds

        Thread.sleep(RETRY_DELAY);
    }

    /**
     * Build map of parameters needed to open a connection to the pulse oximeter.
     *
     * @return Map containing driver specific connection parameters
     */
    @Override
    protected Map<String, String> connectionParameters() {
        Map<String, String> params = new HashMap<String, String>();

        // The connection uses the Bluetooth serial port profile, with authentication requested and
        // encryption off.
        params.put("protocol", "btspp");
        params.put("authenticate", "true");
        params.put("encrypt", "false");

        params.put("host", getMacAddress());
        params.put("port", String.valueOf(SERVICE_CHANNEL));

        return params;
    }

    /**
     * Get the stream connection processor for the sensor. The stream processor
     * reads a stream of sensor readings from a sensor and processes them.
     *
     * @return The stream connection processor.
     */
    @Override
    protected StreamConnectionProcessor getStreamConnectionProcessor(SensorReadingSink readingSink,
            SensorListener sensorListener) {
        return Nonin9560ProcessorAdapter
                .create()
                .usingDeviceAdapterFactory(deviceAdapterFactory)
                .usingProcessor(new Nonin9560Processor(readingSink))
                        .build();
    }
}
