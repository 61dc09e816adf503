/*
 * Builds a running service from connection parameters. It opens a service connection and wraps it,
 * together with the provider, in a listener. It runs that listener on a thread from the injected
 * thread factory and returns a handle that can stop the listener and close the connection. All
 * four collaborators are required and are checked at construction. The listener thread gets an
 * uncaught-exception handler that raises the caller's signal, so anyone waiting on it learns that
 * the service died. The three protected methods are override points that delegate to the injected
 * factories.
 */
package melvinia.wires.connections;

import java.io.IOException;
import java.util.Map;

import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Signal;
import melvinia.util.concurrency.ThreadFactory;
import melvinia.wires.ConnectionFactory;
import melvinia.wires.ServiceConnectionHandle;
import melvinia.wires.ServiceFactory;
import melvinia.wires.ServiceHandle;
import melvinia.wires.ServiceProvider;

public class ConnectionOrientedServiceFactory implements ServiceFactory {

  private ConnectionFactory connectionFactory;
  private ThreadFactory threadFactory;
  
  private ServiceConnectionListener.Factory serviceListenerFactory;
  private ConnectionOrientedServiceHandle.Factory serviceHandleFactory;

  public ConnectionOrientedServiceFactory(
      ConnectionFactory connectionFactory, ThreadFactory threadFactory,
      ServiceConnectionListener.Factory serviceListenerFactory,
      ConnectionOrientedServiceHandle.Factory serviceHandleFactory) {
    ValidationUtils.verifyThatArgumentIsNotNull("connection factory", connectionFactory);
    ValidationUtils.verifyThatArgumentIsNotNull("thread factory", threadFactory);
    ValidationUtils.verifyThatArgumentIsNotNull("ServiceConnectionListener factory", serviceListenerFactory);
    ValidationUtils.verifyThatArgumentIsNotNull("ConnectionOrientedServiceHandle factory", serviceHandleFactory);
    this.connectionFactory = connectionFactory;
    this.threadFactory = threadFactory;
    this.serviceListenerFactory = serviceListenerFactory;
    this.serviceHandleFactory = serviceHandleFactory;
  }

  public ServiceHandle createService(Map<String, String> params, ServiceProvider serviceProvider, final Signal stopWaitingSignal) throws IOException {
    // The connection is opened outside the try: if opening throws, there is nothing to close and
    // the IOException propagates as is.
    ServiceConnectionHandle serviceConnection = openServiceConnection(params);
    try {
      ServiceListener service = createServiceConnectionListener(
          serviceConnection, serviceProvider);
      Thread thread = threadFactory.newThread(service);

      // The handle is built before the thread starts, so a failure here leaves no running thread
      // behind.
      ServiceHandle handle = createServiceHandle(serviceConnection, service);
      
      // The handler is installed before start so that no failure can escape it; ServiceListener
      // rethrows failures as RuntimeException, which ends the thread and reaches this handler.
      thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
          stopWaitingSignal.raiseSignal();
        }
      });
      thread.start();
      return handle;
    } catch (RuntimeException e) {
      try {
        serviceConnection.close();
      } catch (Exception e2) {/*ignore*/}
      throw e;
    }
  }

  protected ServiceConnectionHandle openServiceConnection(Map<String, String> params) throws IOException {
    return connectionFactory.openServiceConnection(params);
  }
  
  protected ServiceConnectionListener createServiceConnectionListener(
	      ServiceConnectionHandle serviceConnection,
	      ServiceProvider serviceProvider) {
	    return serviceListenerFactory.createListener(serviceConnection, serviceProvider);
	  }
  
  protected ServiceHandle createServiceHandle(
      ServiceConnectionHandle serviceConnection, ServiceListener serviceListener) {
    return serviceHandleFactory.createHandle(serviceConnection, serviceListener);
  }

}
