/*
 * Singleton Clock backed by System.currentTimeMillis; with the constructor private, getInstance is
 * the only way to obtain it.
 */
package melvinia.util;

public class SystemClock implements Clock {

  private final static SystemClock instance = new SystemClock();

  private SystemClock() {}

  public static SystemClock getInstance() {
    return instance;
  }

  public long getCurrentTimeInMillis() {
    return System.currentTimeMillis();
  }

}
