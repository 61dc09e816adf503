/*
 * Abstracts the current time in milliseconds so that a clock other than the system one can be
 * supplied.
 */
package melvinia.util;

public interface Clock {

  long getCurrentTimeInMillis();

}
