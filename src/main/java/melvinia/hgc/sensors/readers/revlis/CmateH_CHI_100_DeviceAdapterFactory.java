/*
 * Builds a CHI-100 device adapter from an input/output stream pair and a sensor listener.
 */
package melvinia.hgc.sensors.readers.revlis;

import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.SensorListener;

public interface CmateH_CHI_100_DeviceAdapterFactory {
  public CmateH_CHI_100_DeviceAdapter createDeviceAdapter(InputStream in, OutputStream out, SensorListener listener);
}
