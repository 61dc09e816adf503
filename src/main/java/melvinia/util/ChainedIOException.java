/*
 * Abstract IOException that keeps its own final cause field and returns it from getCause; the
 * no-argument and message-only constructors store a null cause.
 */
package melvinia.util;

import java.io.IOException;

abstract public class ChainedIOException extends IOException implements ChainedException {

  private static final long serialVersionUID = -3719381768876858092L;

  private final Throwable cause;

  public ChainedIOException() {
    // The cast picks the Throwable constructor, since a bare null would match the String one too.
    this((Throwable) null);
  }

  public ChainedIOException(String message) {
    this(message, null);
  }

  public ChainedIOException(Throwable cause) {
    this.cause = cause;
  }

  public ChainedIOException(String message, Throwable cause) {
    super(message);
    this.cause = cause;
  }

  public Throwable getCause() {
    return this.cause;
  }

}
