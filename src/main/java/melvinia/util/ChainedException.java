/*
 * Marks exceptions that expose an underlying cause through getCause.
 */
package melvinia.util;

public interface ChainedException {
  Throwable getCause();
}
