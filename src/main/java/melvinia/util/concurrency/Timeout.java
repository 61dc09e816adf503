/*
 * Represents a deadline that is either absent or fixed once against a clock. Builder takes a
 * required duration and an optional clock, which defaults to the system clock. build then fixes
 * the expiry at the current reading plus that duration. hasExpired and toWait read the clock again
 * on each call, so the time left shrinks as real time passes.
 */
package melvinia.util.concurrency;

import melvinia.util.Clock;
import melvinia.util.SystemClock;
import melvinia.util.ValidationUtils;

public abstract class Timeout {

  private static Timeout NEVER = new NeverTimeout();

  public static Timeout never() {
    return NEVER;
  }

  public static Builder create() {
    return new Builder();
  }

  public static Timeout millisFromNow(long numberOfMilliseconds) {
    return new Builder().expiresInMillis(numberOfMilliseconds).build();
  }

  public abstract boolean hasExpired();

  /**
   * Returns the milliseconds left, or throws TimeoutException once the deadline is reached; the
   * never timeout returns 0, which Object.wait treats as no limit.
   */
  public abstract long toWait() throws TimeoutException;

  private static class NeverTimeout extends Timeout {

    public boolean hasExpired() {
      return false;
    }

    public String toString() {
      return "Timeout (no expiry)";
    }

    @Override
    public long toWait() {
      return 0;
    }

  }

  public static class Builder {

    private Clock clock;
    private Long expirationInMillis;

    private Builder() {}

    public Builder usingClock(Clock clock) {
      ValidationUtils.verifyThatArgumentIsNotNull("clock", clock);
      this.clock = clock;
      return this;
    }

    public Builder expiresInMillis(long milliseconds) {
      this.expirationInMillis = new Long(milliseconds);
      return this;
    }

    public Timeout build() {
      // The Long stays null until expiresInMillis is called, which makes a duration mandatory.
      if (this.expirationInMillis == null)
        throw new IllegalStateException("timeout must be specified");

      if (this.clock == null)
        this.clock = SystemClock.getInstance();

      return new FixedTimeTimeout(this);
    }
  }

  private static class FixedTimeTimeout extends Timeout {

    private Clock clock;
    private long expiryTime;

    public FixedTimeTimeout(Builder builder) {
      this.clock = builder.clock;
      // Example: with the clock at 1000 and a duration of 500, expiryTime is 1500; at 1400 toWait
      // gives 100, and at 1500 or later it throws.
      this.expiryTime = this.currentTime() + builder.expirationInMillis;
    }

    private long currentTime() {
      return this.clock.getCurrentTimeInMillis();
    }

    private long timeLeft() {
      return this.expiryTime - this.currentTime();
    }

    public long toWait() throws TimeoutException {
      long timeLeft = this.timeLeft();
      // A remainder of exactly zero already counts as expired.
      if (timeLeft <= 0)
        throw new TimeoutException();
      return timeLeft;
    }

    public boolean hasExpired() {
      return this.timeLeft() <= 0;
    }

    public String toString() {
      return "Timeout (expires in " + this.timeLeft() + " ms)";
    }

  }

}
