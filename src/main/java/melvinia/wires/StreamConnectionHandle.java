/*
 * Connection handle that exposes the input and output streams of a single connection.
 */
package melvinia.wires;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnectionHandle extends ConnectionHandle {

  public InputStream getInputStream();

  public OutputStream getOutputStream();

}
