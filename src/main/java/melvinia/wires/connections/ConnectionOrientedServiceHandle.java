/*
 * Stops a connection-oriented service by first stopping its listener loop and then closing the
 * service connection, discarding any IOException from close.
 */
package melvinia.wires.connections;

import java.io.IOException;

import melvinia.wires.ServiceConnectionHandle;
import melvinia.wires.ServiceHandle;

public class ConnectionOrientedServiceHandle implements ServiceHandle {

  private ServiceConnectionHandle serviceConnection;
  private ServiceListener listener;

  public ConnectionOrientedServiceHandle(ServiceConnectionHandle serviceConnection, ServiceListener listener) {
    this.serviceConnection = serviceConnection;
    this.listener = listener;
  }

  public void stop() {
    // The listener is stopped before the close, so if closing makes a pending accept fail with
    // ConnectionClosedException, ServiceListener already sees stopped set and does not log or
    // rethrow it.
    this.listener.stop();
    this.closeServiceConnectionIgnoringErrors();
  }

  public void closeServiceConnectionIgnoringErrors() {
    try {
      this.serviceConnection.close();
    } catch (IOException e) {/*ignore*/}
  }
  
  /**
   * This factory indirection lets ConnectionOrientedServiceFactory be given a different handle
   * creator.
   */
  public static class Factory {

    public ConnectionOrientedServiceHandle createHandle(
            ServiceConnectionHandle serviceConnection, ServiceListener listener) {
      return new ConnectionOrientedServiceHandle(serviceConnection, listener);
    }

  }

}
