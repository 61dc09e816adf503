/*
 * Service-side connection whose acceptConnection yields a stream connection;
 * ServiceConnectionListener calls it once per request.
 */
package melvinia.wires;

import java.io.IOException;

public interface ServiceConnectionHandle extends ConnectionHandle {

  public StreamConnectionHandle acceptConnection() throws IOException;

}
