package melvinia.hgc.sensors.readers.myglucohealth.internal;

import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.readers.util.ByteUtils;

/**
 * One glucose record of the meter's 13-byte record reply. The record takes the six bytes from
 * the given offset up to the two checksum bytes, all words big-endian:
 * <ul>
 * <li>+0..1 result word: bits 12-0 the glucose in mg/dL, bit 15 control solution, bit 14 below
 * the meter's range, bit 13 above it;</li>
 * <li>+2..3 date word: bits 15-9 year since 2000, bits 8-5 month, bits 4-0 day;</li>
 * <li>+4 hour, +5 minute.</li>
 * </ul>
 */
public class MyglucohealthRecord {

    private static final int CONTROL_FLAG = 0x8000;
    private static final int LOW_FLAG = 0x4000;
    private static final int HIGH_FLAG = 0x2000;

    private final int resultWord;
    private final Date measurementTime;

    public MyglucohealthRecord(byte[] reply, int offset) {
        resultWord = ByteUtils.bytesToInt(reply[offset], reply[offset + 1]);
        int dateWord = ByteUtils.bytesToInt(reply[offset + 2], reply[offset + 3]);
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the seconds and milliseconds, which set() below does not touch and
        // would otherwise keep from the current time.
        c.clear();
        // Calendar months are zero-based, hence the -1. The year has seven bits, so it spans 2000
        // to 2127. For example, date word 0x1A6F gives year 13, month 3 and day 15.
        c.set(2000 + (dateWord >> 9), ((dateWord >> 5) & 0x0F) - 1, dateWord & 0x1F,
                ByteUtils.unsigned(reply[offset + 4]), ByteUtils.unsigned(reply[offset + 5]));
        measurementTime = c.getTime();
    }

    /** The glucose in mg/dL. */
    public int getResult() {
        // Masking drops the three flag bits, so results range from 0 to 8191.
        return resultWord & 0x1FFF;
    }

    public Date getMeasurementTime() {
        return measurementTime;
    }

    public boolean isControlReading() {
        return (resultWord & CONTROL_FLAG) != 0;
    }

    public boolean isLowReading() {
        return (resultWord & LOW_FLAG) != 0;
    }

    public boolean isHighReading() {
        return (resultWord & HIGH_FLAG) != 0;
    }
}
