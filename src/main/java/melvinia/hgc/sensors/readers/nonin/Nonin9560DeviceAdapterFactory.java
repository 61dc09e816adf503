/*
 * Builds a device adapter over one connection's input and output streams.
 */
package melvinia.hgc.sensors.readers.nonin;

import java.io.InputStream;
import java.io.OutputStream;

public interface Nonin9560DeviceAdapterFactory {
    Nonin9560DeviceAdapter createDeviceAdapter(InputStream in, OutputStream out);
}
