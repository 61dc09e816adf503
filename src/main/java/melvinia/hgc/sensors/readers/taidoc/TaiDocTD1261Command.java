package melvinia.hgc.sensors.readers.taidoc;

/**
 * Models a message that is sent to a TaiDoc TD-1261 Thermometer.
 */
public class TaiDocTD1261Command {
  /**
   * Sent between the start byte and the four argument bytes.
   */
  private final byte cmdCode;

  /** 4 bytes arguments */
  private final byte[] arguments;

  /** 1 byte start */
  private byte startByte;

  /** 1 byte stop */
  private byte endByte;

  /**
   * Constructor.
   * 
   * @param cmdCode
   * The command code.
   * @param arguments
   * The command arguments.
   */
  public TaiDocTD1261Command(byte cmdCode, byte[] arguments) {
    this.cmdCode = cmdCode;
    // The array is kept as given, so later changes by the caller reach the sent message.
    this.arguments = arguments;
    // Defaults used by every command except wakeup, whose factory case clears both bytes to 0.
    startByte = TaiDocTD1261Constants.CMD_START_BYTE;
    endByte = TaiDocTD1261Constants.CMD_STOP_BYTE;
  }

  /*
   * Command
   */
  public byte[] getArguments() {
    return arguments;
  }

  public byte getCmdCode() {
    return cmdCode;
  }

  /*
   * Start and End byte
   */
  public byte getEndByte() {
    return endByte;
  }

  public void setEndByte(byte endByte) {
    this.endByte = endByte;
  }

  public byte getStartByte() {
    return startByte;
  }

  public void setStartByte(byte startByte) {
    this.startByte = startByte;
  }
}
