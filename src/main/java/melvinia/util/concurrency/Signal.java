/*
 * Synchronized flag that threads can raise, reset and wait on; raising wakes all waiters, and the
 * flag stays raised until it is reset.
 */
package melvinia.util.concurrency;

public final class Signal {

  private boolean signalRaised;

  public Signal() {
    this.resetSignal();
  }

  public synchronized boolean signalWasRaised() {
    return this.signalRaised;
  }

  public synchronized void resetSignal() {
    this.signalRaised = false;
  }

  public synchronized void raiseSignal() {
    this.signalRaised = true;
    this.notifyAll();
  }

  public synchronized void waitForSignal() throws InterruptedException {
    this.waitForSignal(0);
  }

  public synchronized void waitForSignal(int waitAtMostNumberOfMilliseconds) throws InterruptedException {
    // Because the loop re-checks the flag, a bounded wait that times out simply waits again, so
    // the method returns only once the flag is raised; 0 waits without limit.
    while (!signalWasRaised())
      this.wait(waitAtMostNumberOfMilliseconds);
  }

}
