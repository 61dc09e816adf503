/*
 * Computes a one-byte checksum as the low eight bits of the sum of the first seven bytes, so the
 * input needs at least seven bytes.
 */
package melvinia.hgc.sensors.readers.taidoc.internal;

import melvinia.hgc.sensors.readers.util.ByteUtils;

public class TaiDocUtils
{
    private TaiDocUtils()
    {
    }

    public static byte checkSum(byte[] data)
    {  
        int csInt = 0;
        // sum of the first seven bytes
        for (int i = 0; i < 7; i++)
        {
            csInt += data[i];
        }

        return ByteUtils.toByte(csInt);
    }

}
