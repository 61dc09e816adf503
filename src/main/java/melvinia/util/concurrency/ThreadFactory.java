/*
 * Creates threads for runnables, so callers decide how threads are built.
 */
package melvinia.util.concurrency;

public interface ThreadFactory {

	public Thread newThread(Runnable runnable);

}
