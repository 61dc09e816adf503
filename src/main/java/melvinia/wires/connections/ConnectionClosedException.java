/*
 * IOException for a closed connection; ServiceListener treats it as expected once stop has run.
 */
package melvinia.wires.connections;

import java.io.IOException;

public class ConnectionClosedException extends IOException {

  private static final long serialVersionUID = 8267037936778978015L;

  public ConnectionClosedException() {}
  public ConnectionClosedException(String reason) {
    super(reason);
  }

}
