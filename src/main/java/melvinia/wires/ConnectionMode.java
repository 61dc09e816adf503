/*
 * Type-safe set of three connection modes; because the constructor is private, only these
 * constants exist and they compare by identity, and toString returns each mode's readable label.
 */
package melvinia.wires;

/**
 * Used to indicate the desired mode of a specific connection.
 */
public final class ConnectionMode {

  public static final ConnectionMode READ_ONLY = new ConnectionMode("read only");
  public static final ConnectionMode WRITE_ONLY = new ConnectionMode("write only");
  public static final ConnectionMode READ_WRITE = new ConnectionMode("read/write");

  private String modeString;

  private ConnectionMode(String modeString) {
    this.modeString = modeString;
  }

  public String toString() {
    return this.modeString;
  }

}
