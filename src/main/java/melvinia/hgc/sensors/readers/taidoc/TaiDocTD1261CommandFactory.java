package melvinia.hgc.sensors.readers.taidoc;

import java.util.Calendar;

import melvinia.hgc.sensors.readers.util.ByteUtils;

/**
 * Creates TaiDoc TD-1261 Thermometer commands.
 */
public class TaiDocTD1261CommandFactory {

  public TaiDocTD1261CommandFactory() {
    super();
  }

  /**
   * Create command.
   * 
   * @param commandCode
   * The code of the command to create.
   * @return the command, or null if the code is unknown.
   */
  public TaiDocTD1261Command getCommand(byte commandCode) {

    TaiDocTD1261Command ret = null;

    // Four zero argument bytes, matching ARGUMENT_SIZE; cases below overwrite only what they need.
    byte command[] = { 0, 0, 0, 0 };

    switch (commandCode) {
    case TaiDocTD1261Constants.WAKEUP_CMD_CODE:
      ret = new TaiDocTD1261Command(commandCode, command);
      // Wakeup is sent with zero framing bytes, so the whole message is zero except its checksum.
      ret.setStartByte((byte) 0);
      ret.setEndByte((byte) 0);
      break;
    case TaiDocTD1261Constants.TURN_OFF_CMD_CODE:
    case TaiDocTD1261Constants.CLEAR_MEMORY_CMD_CODE:
      ret = new TaiDocTD1261Command(commandCode, command);
      break;
    case TaiDocTD1261Constants.REQUEST_READING_CMD_CODE:
    case TaiDocTD1261Constants.REQUEST_READING_TIME_CMD_CODE:
      // Both reading requests carry 0x03 in the third argument byte.
      command[2] = 0x03;
      ret = new TaiDocTD1261Command(commandCode, command);
      break;
    case TaiDocTD1261Constants.SET_TIME_CMD_CODE:
      
      Calendar cal = Calendar.getInstance();
      int dateBitmap = 0;
      
      // year since 2000 in bits 9-15, month in bits 5-8, day in bits 0-4
      dateBitmap |= ((cal.get(Calendar.YEAR) - 2000) & 0x7f) << 9;
      // Calendar months count from 0, so 1 is added to get 1 to 12.
      dateBitmap += ((cal.get(Calendar.MONTH) + 1) & 0xf) << 5;
      dateBitmap += (cal.get(Calendar.DAY_OF_MONTH) & 0x1f);
      
      // Low byte goes first, then the high byte.
      command[0] = ByteUtils.toByte(dateBitmap);
      command[1] = ByteUtils.toByte(dateBitmap >> 8);

      // Minute comes before hour in the argument bytes.
      command[2] = ByteUtils.toByte(cal.get(Calendar.MINUTE));
      command[3] = ByteUtils.toByte(cal.get(Calendar.HOUR_OF_DAY));
      
      ret = new TaiDocTD1261Command(commandCode, command);
      break;
    }

    // Unknown codes return null, which send would then fail on.
    return ret;
  }
}
