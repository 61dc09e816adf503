package com.ellelor.communication.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Byte, time and sample helpers of the instruction sets. */
public final class ByteBufferUtil {

    private static final String FILE_TIME = "yyyyMMddHHmmss";

    private ByteBufferUtil() {
    }

    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // %02X keeps the leading zero and reads the byte unsigned: (byte) -1 gives "FF", 5
                // gives "05".
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }

    /** A time in seconds since the epoch as "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public static String TS2String(long seconds) {
        // A new formatter on each call, because one SimpleDateFormat can't be shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    /** length bytes from start. */
    public static byte[] bufferCut(byte[] bytes, int start, int length) {
        // If start + length passes the end, copyOfRange pads with zeros; a start past the end
        // throws.
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    /** The bytes from start to end, both included. */
    public static byte[] bytesCutt(int start, int end, byte[] bytes) {
        // end + 1 because end is included: (2, 4) gives three bytes.
        return Arrays.copyOfRange(bytes, start, end + 1);
    }

    /** What identifies a blood-pressure reading: the device, its values and its time. */
    public static String getBPDataID(String mac, String values, long seconds) {
        return mac + values + seconds;
    }

    /** Now, in seconds since the epoch. */
    public static long getTs() {
        return System.currentTimeMillis() / 1000;
    }

    /** Two digits: 7 gives "07". */
    public static String int2String(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** The low four bytes, big-endian. */
    public static byte[] intTo4Byte(long value) {
        // Higher bits are dropped: 0x100000001 gives 00 00 00 01.
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Samples per second of a recording from start to end ("yyyyMMddHHmmss"); 0 when unknown. */
    public static float getSimplingRate(String start, int samples, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(FILE_TIME, Locale.US);
            long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
            // Whole seconds: 1000 samples over 250 s give 4.0; an end not after the start gives 0.
            return seconds > 0 ? (float) samples / seconds : 0F;
        } catch (ParseException e) {
            return 0F;
        }
    }

    /** The index, at the given rate, of the sample taken at this time ("yyyyMMddHHmmss") of its day. */
    public static int getSimpleNumber(String time, float rate) {
        // The date digits are ignored and the string needs at least 14 characters; at 4.0 per
        // second, 01:00:30 gives 3630 * 4 = 14520.
        int hour = Integer.parseInt(time.substring(8, 10));
        int minute = Integer.parseInt(time.substring(10, 12));
        int second = Integer.parseInt(time.substring(12, 14));
        return (int) ((hour * 3600 + minute * 60 + second) * rate);
    }
}
