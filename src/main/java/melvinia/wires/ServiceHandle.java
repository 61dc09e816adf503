/*
 * Handle returned by createService; stop ends the running service.
 */
package melvinia.wires;

public interface ServiceHandle {

  public void stop();

}
