/*
 * Static helpers for byte work: unsigned conversion, big-endian packing and unpacking of ints,
 * prefix and suffix comparison, and hex text for logging. None keep state.
 */
package melvinia.hgc.sensors.readers.util;

import java.util.Arrays;

public class ByteUtils
{
    private ByteUtils()
    {
        // Prevent instantiation
    }

    /**
     * Returns the passed in byte array in reverse order, e.g. <code>{0xAA, 0xBB, 0xCC}</code> becomes<br>
     * <code>{0xCC, 0xBB, 0xAA}</code>
     * 
     * @param bytesIn
     * @return byte[] in reverse order
     */
    public static byte[] reverse(byte[] bytesIn)
    {
        byte[] bytesOut = new byte[bytesIn.length];

        // The indices meet in the middle; for odd lengths the middle element is copied onto
        // itself.
        for (int i = 0, j = bytesIn.length - 1; i <= j; ++i, --j)
        {
            bytesOut[i] = bytesIn[j];
            bytesOut[j] = bytesIn[i];
        }

        return bytesOut;
    }

    public static int unsignedShortToInt(byte[] bytes)
    {
        int resp = 0;
        // bytes[0] is the high byte, so {0x01, 0x02} gives 258; masking stops sign extension of
        // negative bytes.
        resp |= bytes[0] & 0xff; // Keep 8 bits from byte0 and add to int
        resp <<= 8;
        resp |= bytes[1] & 0xff; // OR remaining 8bits with byte1

        return resp;
    }

    public static boolean endsWith(byte[] array, byte[] ending)
    {
        // An empty ending always matches, returning true.
        if (array.length < ending.length)
        {
            return false;
        }

        return Arrays.equals(Arrays.copyOfRange(array, array.length - ending.length, array.length), ending);
    }

    public static boolean beginsWith(byte[] array, byte[] beginning)
    {
        // An empty beginning always matches, returning true.
        if (array.length < beginning.length)
        {
            return false;
        }

        return Arrays.equals(Arrays.copyOfRange(array, 0, beginning.length), beginning);
    }

    public static int bytesToInt(byte[] array)
    {
        int result = 0;

        // Big-endian: {0x01, 0x00} gives 256 and an empty array gives 0; with more than four bytes
        // the leading ones are shifted out.
        for (int i = 0; i < array.length; i++)
        {
            result |= (array[i] & 0xFF);
            if (i < array.length - 1)
            {
                result <<= 8;
            }
        }

        return result;
    }

    public static String byte2hex(byte input)
    {
        return byte2hex(new byte[]
        {
            input
        });
    }

    public static String byte2hex(byte[] b)
    {
        String r = "";
        int k = 0;

        // Each byte becomes " 0x" plus two lowercase hex digits, with a newline after every tenth
        // byte; e.g. {0x0A} gives " 0x0a".
        while (k < b.length)
        {
            int byte0 = b[k] & 0xFF;
            String s = Integer.toHexString(byte0);

            if (s.length() == 1)
            {
                r += " 0x" + "0" + s;
            }
            else
            {
                r += " 0x" + s;
            }

            k++;
            if (k % 10 == 0)
            {
                r += "\n";
            }
        }
        return r;
    }

    public static String printBytes(byte[] data)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[ ");
        for (byte b : data)
        {
            // Formatter treats a negative byte as unsigned, so {-1} prints "[ 0xFF ]" in
            // uppercase.
            stringBuilder.append(String.format("0x%02X ", b));
        }
        stringBuilder.append("]");
        
        return stringBuilder.toString();
    }

    public static int bytesToInt(byte b1, byte b2)
    {
        int i = 0;
        // b1 is the high byte: (0x01, 0x02) gives 258.
        i |= b1 & 0xFF;
        i <<= 8;
        i |= b2 & 0xFF;
        return i;
    }

    // Always returns four big-endian bytes; length is not used
    public static byte[] intToBytes(int value, int length)
    {
        return new byte[]
        {
            (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value
        };
    }

    public static byte toByte(int i)
    {
        // Keeps the low eight bits: 300 becomes 44 and -1 stays 0xFF.
        return (byte) (i & 0xFF);
    }

    public static int unsigned(byte b)
    {
        // Maps -1 to 255 so bytes can be used in unsigned arithmetic.
        return b & 0xFF;
    }

}
