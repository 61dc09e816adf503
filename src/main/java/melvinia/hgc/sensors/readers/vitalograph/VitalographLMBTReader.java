/*
 * Configures a stream reader for the device. The connection parameters request an authenticated,
 * encrypted Bluetooth serial (btspp) link to the configured MAC address on channel 1. There is a 5
 * second pause before connecting and a 1 second pause between retries. Each connection is handled
 * by a processor adapter that wraps the input as an InterruptibleInputStream and builds a fresh
 * device adapter around it, feeding readings to the given sink.
 */
package melvinia.hgc.sensors.readers.vitalograph;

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

public class VitalographLMBTReader extends AbstractStreamReader  {

    /**
     * The standard service channel on which devices publish their data.
     */
    private static final int SERVICE_CHANNEL = 1;
    
    /**
     * Static and shared by all reader instances. It holds only a command factory whose getCommand
     * creates a new date formatter per call, so no per-connection state is shared.
     */
    private static VitalographLMBTDeviceAdapterFactory deviceAdapterFactory = new VitalographLMBTDeviceAdapterFactory() {

        private final VitalographLMBTCommandFactory COMMAND_FACTORY = new VitalographLMBTCommandFactory();
        
        @Override
        public VitalographLMBTDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {
            // The wrapped stream is what the link layer receives as its TimeoutInputStream, whose
            // reads each take a timeout.
            InterruptibleInputStream iin = InterruptibleInputStream.create().wrappingStream(in).build();
            return new VitalographLMBTDeviceAdapter(new VitalographLMBTLinkLayerAdapter(iin, out), COMMAND_FACTORY);
        }
    };

    public VitalographLMBTReader(ConnectionFactory connectionFactory) {

        super(connectionFactory);

    }

    @Override
    protected Map<String, String> connectionParameters() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("protocol", "btspp");
        params.put("port", String.valueOf(SERVICE_CHANNEL));
        params.put("authenticate", "true");
        params.put("encrypt","true");
        params.put("host", getMacAddress());
        return params;
    }

    @Override
    protected void waitBetweenConnectionTries() throws InterruptedException {
        Thread.sleep(1000);
    }

    @Override
    public void waitBeforeConnection() throws InterruptedException {
        Thread.sleep(5000);
    }

    @Override
    protected StreamConnectionProcessor getStreamConnectionProcessor(SensorReadingSink sensorReadingSink,
            SensorListener listener) {
        return VitalographLMBTProcessorAdapter.create()
                .usingProcessor(new VitalographLMBTProcessor(sensorReadingSink))
                .usingDeviceAdapterFactory(deviceAdapterFactory)
                .build();
    }

}
