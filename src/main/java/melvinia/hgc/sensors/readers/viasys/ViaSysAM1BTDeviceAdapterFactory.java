/*
 * Builds a device adapter bound to a given input and output stream pair.
 */
package melvinia.hgc.sensors.readers.viasys;

import java.io.InputStream;
import java.io.OutputStream;

public interface ViaSysAM1BTDeviceAdapterFactory
{
    public ViaSysAM1BTDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out);
}
