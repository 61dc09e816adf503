/*
 * Builds a device adapter over a connection's input and output streams.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.InputStream;
import java.io.OutputStream;

public interface MyglucohealthDeviceAdapterFactory {

    public MyglucohealthDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out);
}
