/*
 * Runs a request/reply byte protocol with the meter over a stream pair. Each command is a 7-byte
 * frame: STX, a command code, up to four payload bytes, and RevlisUtils.calcCRC over the frame in
 * the last byte. dialogWithMeter writes the frame through writeToMeter and reads a reply of fixed
 * length through readFromMeter, sending again up to three times when no reply arrives. Public
 * methods catch every failure, log it and return a fallback: 0, the current time, false or null.
 * File download must follow the order open, upload chunks, close.
 */
package melvinia.hgc.sensors.readers.revlis;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingProgress;
import melvinia.hgc.sensors.internal.buffers.BufferFactory;
import melvinia.hgc.sensors.internal.buffers.ByteBuffer;
import melvinia.hgc.sensors.readers.revlis.internal.RevlisUtils;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmateH_CHI_100_LinkLayerAdapter {
  private static final Logger log = LoggerFactory.getLogger(CmateH_CHI_100_LinkLayerAdapter.class);

  /**
   * Reading waits up to 50 polls of 100 ms, or 5 s, for each reply byte. Writing waits up to 50
   * polls of 50 ms, or 2.5 s, for a reply to start, and does that for each of 5 writes, up to 12.5
   * s in all.
   */
  private static final int READ_AVAILABLE_RETRIES = 50;
  private static final int READ_TIMEOUT = 100;
  private static final int WRITE_AVAILABLE_RETRIES = 50;
  private static final int WRITE_TIMEOUT = 50;
  private static final int WRITE_RETRIES = 5;

  private static final int DIALOG_RETRIES_IN_CASE_OF_NULL_RESPONSE = 3;

  private static final byte STX = (byte) 0xaa;
  private static final byte CMD_FIRMWARE = (byte) 0x01;
  private static final byte CMD_DATE = (byte) 0x02;
  private static final byte CMD_BATTERY = (byte) 0x03;
  private static final byte CMD_UNIT = (byte) 0x05;
  private static final byte CMD_RECORD = (byte) 0x01;
  private static final byte POWER_OFF = (byte) 0x0b;

  private static final byte CMD_FILE_COUNT = (byte) 0x20;
  private static final byte CMD_FILE_INFO = (byte) 0x11;
  private static final byte CMD_FILE_SIZE = (byte) 0x21;
  private static final byte CMD_FILE_DATE = (byte) 0x22;
  private static final byte CMD_FILE_UPLOAD = (byte) 0x25;
  private static final byte CMD_FILE_DELETE = (byte) 0x26;
  private static final byte CMD_FILE_SELECT = (byte) 0x24;
  private static final byte CMD_ACTION = (byte) 0x10;

  private static final int FILE_MODE_OPEN = 1;
  private static int FILE_MODE_CLOSED = 0;

  private Set<Integer> openFiles = new HashSet<Integer>();
  private TimeoutInputStream in;
  private OutputStream out;
  private SensorListener listener;

  public CmateH_CHI_100_LinkLayerAdapter(TimeoutInputStream in, OutputStream out, SensorListener listener) {
    ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
    ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);

    this.in = in;
    this.out = out;
    this.listener = listener;
  }

  /**
   * Builds the level from reply bytes 2 and 3, passing byte 3 first. On failure it returns 0,
   * which cannot be told apart from a real reading of 0.
   */
  public int getBattery() {
    byte[] data, sendData = new byte[7];
    int battery = 0;

    sendData[0] = STX;
    sendData[1] = CMD_BATTERY;
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {

      data = dialogWithMeter(sendData, 7);
      battery = ByteUtils.bytesToInt(data[3], data[2]);
      log.debug("Got battery level: " + battery);
    } catch (Exception e) {
      logError(e);
    }
    return battery;
  }

  /**
   * The Date made on entry is the fallback, so a failed query returns the phone's current time
   * rather than the meter's. Reply bytes 2 to 5 are put in reverse order before being converted as
   * seconds.
   */
  public Date getDate() {
    Date date = new Date();
    byte[] data, timeEpoch = new byte[4];
    byte[] sendData = new byte[7];

    sendData[0] = STX;
    sendData[1] = CMD_DATE;
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {
      data = dialogWithMeter(sendData, 7);
      timeEpoch[0] = data[5];
      timeEpoch[1] = data[4];
      timeEpoch[2] = data[3];
      timeEpoch[3] = data[2];

      int timestampSeconds = ByteUtils.bytesToInt(timeEpoch);

      // Multiplying by the long 1000L keeps the value from overflowing. For example, 1,700,000,000
      // seconds times 1000 would exceed the int maximum of 2,147,483,647.
      log.debug("Timestamp: " + (timestampSeconds * 1000L));
      date = new Date(timestampSeconds * 1000L);

    } catch (Exception e) {
      logError(e);
    }
    return date;
  }

  /**
   * Sends seconds since the epoch in frame bytes 2 to 5, in the reverse order of
   * ByteUtils.intToBytes, which matches how getDate decodes them. After the reply it sleeps 100 ms
   * before returning true. If interrupted, it restores the thread's interrupt flag and returns
   * false.
   */
  public boolean setDate(Date date) {
    Calendar now = Calendar.getInstance();
    now.setTime(new Date());
    int timestampSeconds = (int) (date.getTime() / 1000L);
    log.debug("SetDate: " + timestampSeconds);
    byte[] epochBytes = ByteUtils.intToBytes(timestampSeconds, 4);

    byte[] sendData = new byte[7];
    sendData[0] = STX;
    sendData[1] = CMD_DATE;
    sendData[2] = epochBytes[3];
    sendData[3] = epochBytes[2];
    sendData[4] = epochBytes[1];
    sendData[5] = epochBytes[0];

    sendData[6] = RevlisUtils.calcCRC(sendData);
    try {

      dialogWithMeter(sendData, 7);
      Thread.sleep(100);
      return true;
    } catch (InterruptedException e) {
      log.error("Int. Exception while sync date :" + e.getMessage());
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      log.error("Exception while sync date :" + e.getMessage() + e.getClass());
    }

    return false;
  }

  /**
   * Takes the count from reply byte 2 and returns 0 on failure.
   */
  public int getNumRecords() {
    byte[] sendData = new byte[7];
    int numRecords = 0;
    sendData[0] = STX;
    sendData[1] = CMD_FILE_COUNT;
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {
      byte[] data = dialogWithMeter(sendData, 7);

      numRecords = ByteUtils.unsigned(data[2]);
      log.debug("Number of readings: " + numRecords);

    } catch (Exception e) {
      logError(e);
    }
    return numRecords;
  }


  /**
   * The file index goes in frame byte 2. The size comes from reply bytes 2 to 5, put in reverse
   * order like the dates, and is 0 on failure.
   */
  public int getFileSize(int i) {
    byte[] sendData = new byte[7];
    byte[] data, size = new byte[4];
    int result = 0;

    sendData[0] = STX;
    sendData[1] = CMD_FILE_SIZE;
    sendData[2] = ByteUtils.toByte(i);
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {

      data = dialogWithMeter(sendData, 7);
      size[0] = data[5];
      size[1] = data[4];
      size[2] = data[3];
      size[3] = data[2];

      result = ByteUtils.bytesToInt(size);
      log.debug("Size of file at index " + i + ": " + result + " bytes.");
    } catch (Exception e) {
      logError(e);
    }
    return result;
  }

  /**
   * Decodes the same way as getDate, and likewise falls back to the current time.
   */
  public Date getFileDate(int i) {
    Date date = new Date();
    byte[] sendData = new byte[7];
    byte[] data, timestamp = new byte[4];

    sendData[0] = STX;
    sendData[1] = CMD_FILE_DATE;
    sendData[2] = ByteUtils.toByte(i);
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {
      data = dialogWithMeter(sendData, 7);


      timestamp[0] = data[5];
      timestamp[1] = data[4];
      timestamp[2] = data[3];
      timestamp[3] = data[2];

      log.debug(ByteUtils.printBytes(timestamp));

      int timestampSeconds = ByteUtils.bytesToInt(timestamp);

      log.debug("Timestamp: " + (timestampSeconds * 1000L));
      date = new Date(timestampSeconds * 1000L);
    } catch (Exception e) {
      logError(e);
    }
    return date;
  }

  /**
   * A nonzero status in reply byte 3 is only logged; failures never reach the caller.
   */
  public void deleteFile(int i) {
    byte[] sendData = new byte[7];

    sendData[0] = STX;
    sendData[1] = CMD_FILE_DELETE;
    sendData[2] = ByteUtils.toByte(i);
    sendData[6] = RevlisUtils.calcCRC(sendData);

    try {
      byte[] data = dialogWithMeter(sendData, 7);

      int status = ByteUtils.unsigned(data[3]);
      if (status != 0) {
        log.error("Error deleting file. Status: " + status);
      }

      log.debug("Deleted file at index: " + i);
    } catch (Exception e) {
      logError(e);
    }
  }

  /**
   * Reports 0% progress, opens the file, then fetches 512-byte chunks by offset until fileSize
   * bytes are buffered, and closes the file. Either an open failure or a failure during transfer
   * returns null. Progress percentages are rounded up.
   */
  public byte[] getFile(int index, int fileSize) {
    SensorReadingProgress progress = new SensorReadingProgress();
    listener.progress(progress);

    byte[] data = new byte[fileSize];

    boolean fileOpened = selectFileMode(index, FILE_MODE_OPEN);

    if (!fileOpened) {
      log.error("Error opening file");
      return null;
    }

    BufferFactory bufferFactory = new BufferFactory();
    ByteBuffer buffer = bufferFactory.createBuffer(fileSize);

    int bytesRead = 0;
    int totalBytesRead = 0;
    int startIndex = 0;
    int bufferSpaceAvailable = 0;
    byte[] response;
    /**
     *  Send the upload command
     */
    byte[] sendData = new byte[7];
    sendData[0] = STX;
    sendData[1] = CMD_FILE_UPLOAD;

    try {
      progress.setPercentDone(0);
      // Continues while the buffer, created with capacity fileSize, still has room.
      // bufferSpaceAvailable holds the count of bytes not yet received.
      while (buffer.spaceAvailable() > 0) {
        bufferSpaceAvailable = fileSize - buffer.bytesAvailable(); //bytes of the file still to receive
        byte[] indxBytes = ByteUtils.intToBytes(startIndex, 4);

        sendData[2] = (indxBytes[3]);
        sendData[3] = (indxBytes[2]);
        sendData[4] = (indxBytes[1]);
        sendData[5] = (indxBytes[0]);

        sendData[6] = RevlisUtils.calcCRC(sendData);
        // Frame bytes 2 to 5 carry the start offset in reversed order. Each reply is 515 bytes
        // with the chunk data from offset 2, so only the first bytesRead bytes of it are kept.
        response = dialogWithMeter(sendData, 515);
        if (bufferSpaceAvailable <= 512) { //at most 512 bytes per chunk
          bytesRead = bufferSpaceAvailable;
        } else {
          bytesRead = 512;
        }

        buffer.write(response, 2, bytesRead);
        totalBytesRead += bytesRead;
        log.debug("Writing " + bytesRead + "bytes to buffer.");

        log.debug("Received " + totalBytesRead + " total.");
        startIndex += bytesRead;
        log.debug("Next index: " + startIndex);
        // For a 1300-byte file, the chunks are 512, 512 and 276 bytes. The reported percentages
        // are ceil(39.4)=40, ceil(78.8)=79, then 100.
        int percentDone = (int) Math.ceil(((double) totalBytesRead / fileSize) * 100);
        log.debug("Percent done: " + percentDone);
        progress.setPercentDone(percentDone);
        listener.progress(progress);
      }
    } catch (Exception e) {
      logError(e);
      // a transfer that fails partway gives no file, as one that cannot be opened does
      selectFileMode(index, FILE_MODE_CLOSED);
      return null;
    }
    //close file when done
    selectFileMode(index, FILE_MODE_CLOSED);
    // The whole file is copied out of the buffer only after closing. The returned array is exactly
    // fileSize long.
    buffer.read(data, 0, data.length);
    return data;
  }

  /**
   * Sends the index in byte 2 and the mode in byte 3. The reply echoes index, mode and an error
   * code in bytes 2 to 4. Error codes 1 and 8 are thrown, and the catch block turns them into
   * false.
   */
  public boolean selectFileMode(int index, int fileMode) {
    byte[] sendData = new byte[7];
    byte[] data;
    int fileIndex = 0, errorCode = 0, mode = 0;

    sendData[0] = STX;
    sendData[1] = CMD_FILE_SELECT;
    sendData[2] = ByteUtils.toByte(index);
    sendData[3] = (byte) fileMode;
    sendData[6] = RevlisUtils.calcCRC(sendData);
    try {
      data = dialogWithMeter(sendData, 7);
      fileIndex = ByteUtils.unsigned(data[2]);
      mode = ByteUtils.unsigned(data[3]);
      errorCode = ByteUtils.unsigned(data[4]);
      log.debug("Selected file index " + fileIndex + " with mode " + mode + " (1 open, 0 closed) errorCode: " + errorCode);

      if (errorCode != 0) {
        if (errorCode == 1) {
          throw new Exception("Error selecting file; file is recording.");
        } else if (errorCode == 8) {
          throw new Exception("Error selecting file; others? Not sure what docs meant by this.");
        }
      }

    } catch (Exception e) {
      logError(e);
      return false;
    }
    return true;
  }

  /**
   * recordNum is the expected reply length in bytes. A write failure throws at once. Only a
   * missing reply (null) leads to a 100 ms pause and another full send, for three attempts in
   * total.
   */
  private byte[] dialogWithMeter(final byte[] sendData, final int recordNum) throws Exception {
    int counter = 0;
    while (counter < DIALOG_RETRIES_IN_CASE_OF_NULL_RESPONSE) {
      if (!writeToMeter(sendData)) {
        throw new IOException("Unable to write into device");
      }

      byte[] received = readFromMeter(recordNum);
      if (received != null) {
        return received;
      }
      Thread.sleep(READ_TIMEOUT);
      counter++;
    }

    throw new IOException("Wrong response from device");
  }

  /**
   * Returns true as soon as any reply byte is available. Exceptions are logged and turned into
   * false, which dialogWithMeter reports as an IOException.
   */
  private boolean writeToMeter(byte[] outData) {
    try {
      if (out != null && in != null) {
        // Discards stale input first, so the bytes read next belong to this request.
        if (in.available() > 0) {
          log.error("There are " + in.available() + " bytes in input stream, skip it");
          in.skip(in.available());
        }
        for (int i = 0; i < WRITE_RETRIES; i++) {
          out.write(outData);
          log.debug("Wrote " + outData.length + " bytes");
          for (int j = 0; j < WRITE_AVAILABLE_RETRIES; j++) {
            if (in.available() > 0) {
              return true;
            }
            Thread.sleep(WRITE_TIMEOUT);
          }
          log.debug("No answer, repeat...");
        }
      } else {
        log.error("Can not write to meter");
      }
    } catch (Exception e) {
      log.error("Error while writing to meter: " + e.getMessage());
    }
    return false;
  }

  /**
   * Fills exactly num bytes, waiting for each one.
   */
  private byte[] readFromMeter(int num) throws Exception {
    byte[] data = new byte[num];
    int i, j;
    log.debug("Need to read " + num + " bytes, available " + in.available() + " bytes");
    for (i = 0; i < num; i++) {

      for (j = 0; j < READ_AVAILABLE_RETRIES; j++) {
        if (in.available() > 0) {
          break;
        }
        Thread.sleep(READ_TIMEOUT);
      }

      // A silent stream returns null so the caller can retry. End of stream (-1) instead throws,
      // which is not retried.
      if (in.available() == 0) {
        return null;
      }

      int value = in.read();
      if (value == -1) {
        throw new IOException();
      }

      data[i] = (byte) value;
    }
    log.debug("Read " + i + " bytes");
    return data;
  }

  /**
   * Logs a generic user-facing message at error level and keeps the exception details for debug
   * level.
   */
  private void logError(Exception e) {
    log.error("Error : There was Connection error with device.\nPlease try again later or contact our support team.");
    log.debug("Error : " + "Communication error" + " " + e.getMessage() + e.getClass());
  }
}
