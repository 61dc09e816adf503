/*
 * Connects to the CHI-100 device through the base stream reader. It supplies btspp connection
 * parameters addressed to the reader's MAC address, plus fixed waits of 5 s before connecting and
 * 1 s between tries. Once connected, the stream is handled by a processor adapter. That adapter
 * combines the listener, a processor that writes into the readings sink, and a shared factory that
 * stacks interruptible input, link layer and device adapter.
 */
package melvinia.hgc.sensors.readers.revlis;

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

public class CmateH_CHI_100_ECGReader extends AbstractStreamReader {
  /**
   * One static factory serves every reader. Each call wraps the raw input in an
   * InterruptibleInputStream, which is then passed as the TimeoutInputStream the link layer
   * adapter requires.
   */
  private static CmateH_CHI_100_DeviceAdapterFactory deviceAdapterFactory = new CmateH_CHI_100_DeviceAdapterFactory() {
    @Override
    public CmateH_CHI_100_DeviceAdapter createDeviceAdapter(InputStream in, OutputStream out, SensorListener listener) {
      InterruptibleInputStream inputStream = InterruptibleInputStream.create().wrappingStream(in).build();
      CmateH_CHI_100_LinkLayerAdapter link = new CmateH_CHI_100_LinkLayerAdapter(inputStream, out, listener);
      CmateH_CHI_100_DeviceAdapter device = new CmateH_CHI_100_DeviceAdapter(link);
      return device;
    }
  };

  public CmateH_CHI_100_ECGReader(ConnectionFactory connectionFactory) {
    super(connectionFactory);
  }

  @Override
  protected Map<String, String> connectionParameters() {
    Map<String, String> connectionParameters = new HashMap<String, String>();
    connectionParameters.put("name", "CmateH CHI-100");
    connectionParameters.put("protocol", "btspp");
    connectionParameters.put("port", "0000110100001000800000805f9b34fb");
    connectionParameters.put("host", getMacAddress());
    return connectionParameters;
  }

  @Override
  protected void waitBetweenConnectionTries() throws InterruptedException {
    Thread.sleep(1000);
  }

  @Override
  public void waitBeforeConnection() throws InterruptedException {
    Thread.sleep(5000);
  }

  /**
   * A new processor adapter is built for each connection, but each one reuses the static factory
   * above.
   */
  @Override protected StreamConnectionProcessor getStreamConnectionProcessor(SensorReadingSink readings, SensorListener listener) {
    return CmateH_CHI_100_ProcessorAdapter.create().usingListener(listener).usingProcessor(new CmateH_CHI_100_Processor(readings)).usingDeviceAdapterFactory(deviceAdapterFactory).build();
  }
}
