/*
 * Runs waitForAndProcessRequest repeatedly through a Looper until stopped, numbering requests from
 * zero. An InterruptedException stops the loop quietly. A ConnectionClosedException is ignored if
 * stop has already run. Otherwise it, like any other exception, is logged, stops the loop and is
 * rethrown as a RuntimeException, which ends the thread calling run.
 */
package melvinia.wires.connections;

import java.io.IOException;

import melvinia.util.concurrency.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceListener implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(ServiceListener.class);

  private boolean stopped = false;
  private Looper looper = new Looper(new LoopBody());

  public void run() {
    this.looper.run();
  }

  public void stop() {
    // Holding the lock keeps setting stopped atomic with the check in the
    // ConnectionClosedException branch.
    synchronized (this) {
    	log.debug("ServiceListener stopped");
      this.looper.stop();
      this.stopped = true;
    }
  }

  private class LoopBody implements Runnable {

    private int loopCounter = 0;

    public LoopBody() {}

    public void run() {
      try {
    	  log.error("ServiceListener try " + loopCounter );
        waitForAndProcessRequest(this.loopCounter);
        // The counter advances only after a request completes without an exception, so each number
        // passed equals the count of requests already served.
        this.loopCounter++;
      } catch (InterruptedException e) {
        stop();
      } catch (ConnectionClosedException e) {
        // stop() can result in a ConnectionClosedException due to a race condition
        // if stop() was called by another thread, there's no point in logging this exception
        synchronized (ServiceListener.this) {
          // If stop ran first on another thread, this branch returns normally, and Looper's next
          // check sees the raised signal and exits.
          if (!stopped) {
        	  log.error("ServiceListener connection closed", e);
            stop();
            throw new RuntimeException(e);
          }
        }
      } catch (Exception e) {
    	  log.error("ServiceListener exception", e);
        stop();
        throw new RuntimeException(e);
      }
    }

  }

  abstract protected void waitForAndProcessRequest(int requestNumber) throws InterruptedException, IOException;

}
