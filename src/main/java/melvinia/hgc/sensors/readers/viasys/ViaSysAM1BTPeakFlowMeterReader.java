/*
 * Reads the peak flow meter over a Bluetooth serial link. It supplies btspp connection parameters
 * with the device MAC address and channel 1, and waits one second between connection attempts. For
 * each connection it builds a processor adapter that pairs a ViaSysAM1BTProcessor, writing to the
 * reading sink, with a device adapter factory. The factory wraps the raw input in an
 * InterruptibleInputStream, which gives the link layer the TimeoutInputStream it requires.
 */
package melvinia.hgc.sensors.readers.viasys;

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

public class ViaSysAM1BTPeakFlowMeterReader extends AbstractStreamReader
{
    private static final int SERVICE_CHANNEL = 1;

    /**
     * Static, so every reader instance shares this factory and its single command factory.
     */
    private static ViaSysAM1BTDeviceAdapterFactory deviceAdapterFactory = new ViaSysAM1BTDeviceAdapterFactory()
    {
      private final ViaSysAM1BTCommandFactory commandFactory = new ViaSysAM1BTCommandFactory();

      @Override
      public ViaSysAM1BTDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out)
      {
          // A new wrapper and link layer are built for each stream pair, so connections share no
          // stream state.
          InterruptibleInputStream interruptibleInputStream = InterruptibleInputStream.create()
                  .wrappingStream(in).build();

          return new ViaSysAM1BTDeviceAdapter(new ViaSysAM1BTLinkLayerAdapter(interruptibleInputStream, out),
                  commandFactory);
      }
    };

    public ViaSysAM1BTPeakFlowMeterReader(ConnectionFactory factory)
    {
        super(factory);
    }

    @Override
    protected Map<String, String> connectionParameters()
    {
        Map<String, String> connectionParameters = new HashMap<String, String>();
        connectionParameters.put("protocol", "btspp");
        connectionParameters.put("port", String.valueOf(SERVICE_CHANNEL));
        // Host is the MAC address supplied by the base reader; port is the fixed channel.
        connectionParameters.put("host", getMacAddress());

        return connectionParameters;
    }

    @Override
    protected void waitBetweenConnectionTries() throws InterruptedException
    {
        // Fixed one-second pause between tries; an interrupt ends the wait by propagating
        // InterruptedException.
        Thread.sleep(1000);
    }

    @Override
    protected StreamConnectionProcessor getStreamConnectionProcessor(SensorReadingSink sensorReadingSink,
            SensorListener sensorListener)
    {
        // A new processor bound to this sink is built for each call, while the device adapter
        // factory is the shared one.
        return ViaSysAM1BTProcessorAdapter.create()
                .usingProcessor(new ViaSysAM1BTProcessor(sensorReadingSink))
                .usingDeviceAdapterFactory(deviceAdapterFactory)
                .build();
    }
}
