/*
 * Handles the streams of one accepted connection; the listener loop numbers requests from zero.
 */
package melvinia.wires;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceProvider {

	public void processConnection(InputStream inputStream, OutputStream outputStream, int requestNumber) throws IOException;

}
