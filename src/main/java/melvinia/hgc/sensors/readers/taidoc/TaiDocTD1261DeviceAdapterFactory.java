package melvinia.hgc.sensors.readers.taidoc;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A factory for creating TaiDocTD1261DeviceAdapter objects.
 */
public interface TaiDocTD1261DeviceAdapterFactory {

  /**
   * Create a device adapter that communicates with a TaiDoc TD-1261 Thermometer over the supplied
   * streams.
   * 
   * @param deviceInputStream
   * The input stream from which input is received from the device.
   * @param deviceOutputStream
   * The output stream to which data is sent to the device.
   */
  public TaiDocTD1261DeviceAdapter createDeviceAdapter(InputStream deviceInputStream, OutputStream deviceOutputStream);

}
