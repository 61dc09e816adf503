/*
 * ThreadFactory that wraps the runnable in a plain, unstarted Thread.
 */
package melvinia.util.concurrency;

public class DefaultThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable);
	}

}
