/*
 * Common closable handle for service and stream connections; close may fail with IOException.
 */
package melvinia.wires;

import java.io.IOException;

public interface ConnectionHandle {

  public void close() throws IOException;

}
