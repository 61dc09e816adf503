package melvinia.hgc.sensors.readers.vitaphone.internal;

/**
 * Static helpers only. The private constructor blocks instances.
 */
public class VitaPhoneUtils {

    private VitaPhoneUtils() {
    }

    /**
     * Computes a 16-bit CRC over the first blocklen bytes of block, starting from the given seed.
     */
    public static int calcCRC(int checksum, byte[] block, int blocklen)
    {
        int i, x;
        for(i=0; i < blocklen; i++)
        {
            // This is the shift-only byte-wise form of the 16-bit CCITT CRC (polynomial 0x1021).
            // The masks keep every step within 16 bits.
            x = ((((checksum >> 8) & 0xFF) | ( ((checksum & 0xFFFFFFFF) << 8) )  ) & 0xFFFF ) ^ ( block[i] & 0xFF);
            x ^= ((x & 0xFF) >> 4) & 0x0F;
            x ^= (( (x << 8) & 0xFFFFFFFF) << 4) & 0x0000FFFF;
            checksum = (x ^ (( (x & 0xFF) << 4) & 0xFFFFFFFF) << 1) & 0x0000FFFF;
        }
        return checksum & 0xFFFF;
    }

}
