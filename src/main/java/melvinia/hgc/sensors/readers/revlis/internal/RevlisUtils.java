package melvinia.hgc.sensors.readers.revlis.internal;

/**
 * Utility class for Revlis devices.
 */
public class RevlisUtils {

  /**
   * Calculates a checksum on the supplied byte array. The last byte of the array is not included.
   * 
   * @param bytes
   *          The byte array for which the checksum is to be calculated.
   * @return the checksum.
   */

  public static byte calcCRC(byte[] bytes) {
    // The sum wraps modulo 256, since byte addition narrows back to a byte.
    byte crc = 0;

    // An empty or one-byte array gives 0, as the loop never runs.
    for (int i = 0; i < bytes.length - 1; i++) {
      crc += bytes[i];
    }

    return crc;
  }
  
}
