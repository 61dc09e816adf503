/*
 * Checks BtUtil's day counts and two-byte readings. All four reads share one stream, so each takes
 * the next two bytes in order, and an all-ones pair reads as Error.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.junit.Test;

public class BtUtilTest {

    @Test
    public void countsWholeDaysAtMidnight() {
        Calendar midnight = Calendar.getInstance();
        // clear() zeroes the time fields that getInstance filled from now, so the date falls
        // exactly at local midnight.
        midnight.clear();
        midnight.set(2000, Calendar.JANUARY, 2);
        assertEquals(1, BtUtil.daysSince2000(midnight.getTime()));
        midnight.set(1900, Calendar.JANUARY, 2);
        assertEquals(2, BtUtil.daysSince1900(midnight.getTime()));
    }

    @Test
    public void readsScaledAndWeightValuesWithTheErrorMarker() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {0x06, (byte) 0xA9, 0x1A, (byte) 0x9D,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        // 0x06A9 is 1705, read as 170.5; the next pair, 0x1A9D or 6813, is read as 68.13.
        assertEquals("170.5", BtUtil.readScaledValue(in));
        assertEquals("68.13", BtUtil.readWeightValue(in));
        assertEquals("Error", BtUtil.readScaledValue(in));
        assertEquals("Error", BtUtil.readWeightValue(in));
    }
}
