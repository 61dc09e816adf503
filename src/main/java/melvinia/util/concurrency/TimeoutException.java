/*
 * Checked exception signalling that a deadline has passed, optionally with a reason message.
 */
package melvinia.util.concurrency;

public class TimeoutException extends Exception {

  private static final long serialVersionUID = 6461890442092101605L;

  public TimeoutException() {}
  public TimeoutException(String reason) {
    super(reason);
  }

}
