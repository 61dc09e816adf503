/*
 * Builds a device adapter over one connection's input and output streams.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.io.InputStream;
import java.io.OutputStream;

public interface VitalographLMBTDeviceAdapterFactory {
    VitalographLMBTDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out);
}
