/*
 * Fixes the frame sizes, framing bytes and command codes that the command factory and link adapter
 * use.
 */
package melvinia.hgc.sensors.readers.taidoc;

import melvinia.hgc.sensors.readers.util.ByteUtils;

public class TaiDocTD1261Constants {

  /**
   * Seven framed bytes (start, code, four arguments, stop) plus one checksum byte over them.
   */
  public static final int DATA_SIZE = 8;
  public static final int ARGUMENT_SIZE = 4;
  public static final int CHECK_SUM_SIZE = 7;

  public static final byte CMD_START_BYTE = 'Q';
  public static final byte CMD_STOP_BYTE = ByteUtils.toByte('\243');

  /*
   * Command codes
   */
  public static final byte WAKEUP_CMD_CODE = 0x00;
  public static final byte TURN_OFF_CMD_CODE = 'P';
  public static final byte CLEAR_MEMORY_CMD_CODE = 'R';
  public static final byte REQUEST_READING_CMD_CODE = '&';
  public static final byte REQUEST_READING_TIME_CMD_CODE = '%';
  public static final byte SET_TIME_CMD_CODE = '3';  
}
