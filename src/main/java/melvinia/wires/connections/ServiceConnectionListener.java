/*
 * Serves one request per call. It accepts a stream connection from the service connection and
 * passes its input and output streams, with the request number, to the provider. It then always
 * closes the stream connection, ignoring errors from close. It supplies the
 * waitForAndProcessRequest step that ServiceListener's loop calls repeatedly.
 */
package melvinia.wires.connections;

import java.io.IOException;
import java.io.InterruptedIOException;

import melvinia.wires.ConnectionHandle;
import melvinia.wires.ServiceConnectionHandle;
import melvinia.wires.ServiceProvider;
import melvinia.wires.StreamConnectionHandle;

public class ServiceConnectionListener extends ServiceListener {

  private ServiceConnectionHandle serviceConnection;
  private ServiceProvider serviceProvider;

  public ServiceConnectionListener(ServiceConnectionHandle serviceConnection, ServiceProvider serviceProvider) {
    this.serviceConnection = serviceConnection;
    this.serviceProvider = serviceProvider;
  }

  public void waitForAndProcessRequest(int requestNumber) throws InterruptedException, IOException {
    try {
      StreamConnectionHandle connection = this.serviceConnection.acceptConnection();
      try {
        this.processConnection(connection, requestNumber);
      } finally {
        this.closeConnectionIgnoringErrors(connection);
      }
    } catch (InterruptedIOException e) {
      throw new InterruptedException(e.getMessage());
    }
  }

  protected void processConnection(StreamConnectionHandle connection, int requestNumber)
  throws IOException {
    this.serviceProvider.processConnection(connection.getInputStream(), connection.getOutputStream(), requestNumber);
  }

  protected void closeConnectionIgnoringErrors(ConnectionHandle connection) {
    try {
      connection.close();
    } catch (IOException e) {/*ignore*/}
  }

  /**
   * This factory indirection lets ConnectionOrientedServiceFactory be given a different listener
   * creator.
   */
  public static class Factory {

    public ServiceConnectionListener createListener(
        ServiceConnectionHandle serviceConnection, ServiceProvider serviceProvider) {
      return new ServiceConnectionListener(serviceConnection, serviceProvider);
    }

  }

}
