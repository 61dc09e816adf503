/*
 * Starts a service for a provider from map parameters and returns a handle to stop it; the
 * implementation here raises the signal when its listener thread fails.
 */
package melvinia.wires;

import java.io.IOException;
import java.util.Map;

import melvinia.util.concurrency.Signal;

public interface ServiceFactory {

  public ServiceHandle createService(Map<String, String> map, ServiceProvider serviceProvider, Signal stopWaitingSignal) throws IOException;

}
