/*
 * Runs a body repeatedly on the calling thread until stop raises its Signal; the flag is checked
 * only between iterations, so a body already running finishes first.
 */
package melvinia.util.concurrency;

public class Looper implements Runnable {

	private final Runnable loopBody;

	private final Signal stopRequested;

	public Looper(Runnable loopBody) {
		this.loopBody = loopBody;
		this.stopRequested = new Signal();
	}

	@Override
	public void run() {
		while (!this.stopRequested.signalWasRaised())
			this.loopBody.run();
	}

	public void stop() {
		this.stopRequested.raiseSignal();
	}

}
