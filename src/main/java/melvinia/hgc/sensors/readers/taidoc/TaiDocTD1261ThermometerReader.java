/*
 * Configures a stream reader for the TD-1261 thermometer: connection parameters, pauses before and
 * between connection attempts, and a stream connection processor for each reading sink. That
 * processor uses one shared factory, which wraps the device input in an interruptible stream and
 * layers link and device adapters over both streams.
 */
package melvinia.hgc.sensors.readers.taidoc;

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

public class TaiDocTD1261ThermometerReader extends AbstractStreamReader {
  private static final int SERVICE_CHANNEL = 1;

  /**
   * Static and shared by every reader; getCommand builds a fresh argument array on each call, so
   * one command factory serves all adapters.
   */
  private static TaiDocTD1261DeviceAdapterFactory deviceAdapterFactory = 
          new TaiDocTD1261DeviceAdapterFactory() {
    private final TaiDocTD1261CommandFactory commandFactory = new TaiDocTD1261CommandFactory();

    @Override
    public TaiDocTD1261DeviceAdapter
            createDeviceAdapter(InputStream deviceInputStream,
                                OutputStream deviceOutputStream) {
        // The link adapter needs a TimeoutInputStream, which the interruptible wrapper provides.
        return new TaiDocTD1261DeviceAdapter(
                new TaiDocTD1261LinkLayerAdapter(
                        InterruptibleInputStream
                        .create()
                        .wrappingStream(deviceInputStream)
                        .build(),
                deviceOutputStream),
                commandFactory);
      }
  };
  
  public TaiDocTD1261ThermometerReader(ConnectionFactory connectionFactory) {
    super(connectionFactory);
  }

  @Override 
  protected Map<String, String> connectionParameters() {
    Map<String, String> params = new HashMap<String, String>();

    // btspp requests a Bluetooth serial port link; port carries the RFCOMM channel, here 1, and
    // host the device's MAC address.
    params.put("protocol", "btspp");
    params.put("port", String.valueOf(SERVICE_CHANNEL));
    params.put("authenticate", "true");
    params.put("encrypt", "true");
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
  protected StreamConnectionProcessor
            getStreamConnectionProcessor(SensorReadingSink readingSink,
                                         SensorListener sensorListener) {
    // A new processor per call binds readings to this sink.
    return TaiDocTD1261ProcessorAdapter.create()
            .usingProcessor(new TaiDocTD1261Processor(readingSink))
            .usingDeviceAdapterFactory(deviceAdapterFactory)
            .build();
  }

}
