package melvinia.hgc.sensors.readers.taidoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

/**
 * An adapter that allows use of a TaiDoc TD-1261 Thermometer device processor as a stream connection
 * processor.
 */
public class TaiDocTD1261ProcessorAdapter implements StreamConnectionProcessor {

  private TaiDocTD1261DeviceAdapterFactory deviceAdapterFactory;

  private TaiDocTD1261Processor processor;

  /**
   * Returns a builder to create the adapter.
   */
  public static TaiDocTD1261ProcessorAdapter.Builder create() {
    return new TaiDocTD1261ProcessorAdapter.Builder();
  }

  /**
   * Only build creates the adapter, after checking both fields are set.
   */
  private TaiDocTD1261ProcessorAdapter(TaiDocTD1261ProcessorAdapter.Builder builder) {
    deviceAdapterFactory = builder.deviceAdapterFactory;
    processor = builder.processor;
  }

  /**
   * Create a device adapter that will allow the processor to interact with a TaiDoc TD-1261 Thermometer over
   * the supplied streams.
   * 
   * @param deviceInputStream
   * The input stream which received data from the device.
   * @param deviceOutputStream
   * The output stream which sends data to the device.
   * @return the device adapter.
   */
  protected TaiDocTD1261DeviceAdapter createDeviceAdapter(InputStream deviceInputStream,
                                            OutputStream deviceOutputStream) {
    // Overridable so subclasses can supply the device adapter another way.
    return deviceAdapterFactory.createDeviceAdapter(deviceInputStream, deviceOutputStream);
  }

  /**
   * Use the supplied streams to process TaiDoc TD-1261 Thermometer data from the device.
   */
  @Override
  public void process(InputStream streamFromDevice,
                      OutputStream streamToDevice,
                      int channel) throws IOException {
    ValidationUtils.verifyThatArgumentIsNotNull("input stream", streamFromDevice);
    ValidationUtils.verifyThatArgumentIsNotNull("output stream", streamToDevice);
    // A new device adapter is made for each connection, so decoder state is not shared between
    // connections.
    processor.process(createDeviceAdapter(streamFromDevice, streamToDevice));
  }

  /**
   * Builder.
   */
  public static class Builder {
    private TaiDocTD1261DeviceAdapterFactory deviceAdapterFactory;

    private TaiDocTD1261Processor processor;

    /**
     * Private so instances come only from create().
     */
    private Builder() {
    }

    /**
     * Use the supplied processor.
     */
    public TaiDocTD1261ProcessorAdapter.Builder usingProcessor(TaiDocTD1261Processor processor) {
      ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);
      this.processor = processor;
      return this;
    }

    /**
     * Use the supplied factory for creating device adapters.
     */
    public TaiDocTD1261ProcessorAdapter.Builder
            usingDeviceAdapterFactory(TaiDocTD1261DeviceAdapterFactory deviceAdapterFactory) {
      ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", deviceAdapterFactory);
      this.deviceAdapterFactory = deviceAdapterFactory;
      return this;
    }

    /**
     * Build the adapter.
     */
    public TaiDocTD1261ProcessorAdapter build() {
      // Both settings are required; each setter already rejects null, so a null here means it was
      // never called.
      if (processor == null) {
        throw new IllegalStateException("usingProcessor must be called first");
      }

      if (deviceAdapterFactory == null) {
        throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
      }

      return new TaiDocTD1261ProcessorAdapter(this);
    }
  }
}
