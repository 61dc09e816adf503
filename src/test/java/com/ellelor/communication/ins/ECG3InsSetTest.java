/*
 * Exercises an ECG instruction set for device type 0xAB. Commands go to the played device, replies
 * are played back, and the set's notifications are read from the heard queue. Live measurement
 * data arrives as frames of 16-bit samples. A three-byte frame is reported as a length error, and
 * device status codes come back either as electrode states or as numbered errors.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECG3InsSetTest extends InsTestSupport {

    /**
     * Unlike the blood pressure set, this constructor takes the name before the device and the
     * context.
     */
    private final ECG3InsSet ecg = new ECG3InsSet("ECG3", device, context, MAC, "user", commCallback, callback);

    /** Six samples, big-endian. */
    private static int[] samples(int... values) {
        // Two entries per value, high byte first. The later byte cast keeps only the low eight
        // bits, so 1200 becomes 0x04, 0xB0.
        int[] bytes = new int[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = values[i] >> 8;
            bytes[2 * i + 1] = values[i];
        }
        return bytes;
    }

    @Test
    public void identifies() throws Exception {
        ecg.identify();
        // this set answers the challenge with the user's name as its key
        playIdentification(0xAB, "user");
    }

    @Test
    public void setsTheTime() throws Exception {
        ecg.setTime();
        byte[] sent = sentPayload();
        assertEquals((byte) 0xA1, sent[1]);
        // Byte 2 of the payload is the year less 2000.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, sent[2]);
        reply(0xAB, 0xA1);
        assertEquals("{}", expectAction("action_set_time"));
    }

    @Test
    public void measuresWithLiveDataAndHeartRate() throws Exception {
        ecg.startMeasure();
        sentPayload();
        reply(0xAB, 0xA2);
        assertEquals("{}", expectAction("action_start_online_measurement"));
        reply(0xAB, 0xA3, samples(0, 1200, 0, 0, 0, 0));
        JSONArray first = new JSONObject(expectAction("action_sync_online_data")).getJSONArray("data");
        // The second sample, 1200, comes back as data[1].
        assertEquals(1200.0, first.getDouble(1), 0);
        // Played straight on the device with explicit sequence numbers, so reply's counter does
        // not advance for these two frames.
        device.reply(2, 0xAB, 0xA3, toBytes(samples(0, 0, 0, 0, 0, 1500)));
        device.reply(4, 0xAB, 0xA3, toBytes(samples(0, 0, 0, 0, 0, 0)));
        // beats 10 samples apart at 250 Hz: 1500 per minute, under the blank key of this build
        assertEquals(1500, new JSONObject(expectAction("action_sync_online_data")).getInt(""));
        // Takes the third frame's notification, so that the error below is the next event.
        expectAction("action_sync_online_data");
        // Three bytes do not make whole samples, so the set reports a length error.
        reply(0xAB, 0xA3, 1, 2, 3);
        assertEquals("data length error", new JSONObject(expectAction("action_error")).getString("description"));
        ecg.stopMeasure();
        sentPayload();
        reply(0xAB, 0xA4);
        assertEquals("{}", expectAction("action_stop_online_measurement"));
    }

    private static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void reportsElectrodesAndErrors() throws Exception {
        reply(0xAB, 0xA5, 1);
        JSONObject loss = new JSONObject(expectAction("action_electrode_status"));
        assertEquals(1, loss.getInt("status"));
        assertEquals("Electrode Loss.", loss.getString("description"));
        reply(0xAB, 0xA5, 2);
        // The set acknowledges the recovery by echoing command 0xA5.
        expectSent(0xAB, 0xA5);
        assertEquals("Electrode Loss Recovery.", new JSONObject(expectAction("action_electrode_status")).getString("description"));
        // Status 7 is reported as an error carrying its number, not as an electrode status.
        reply(0xAB, 0xA5, 7);
        expectSent(0xAB, 0xA5);
        JSONObject error = new JSONObject(expectAction("action_error"));
        assertEquals(7, error.getInt("error_number"));
        assertEquals("Device Memory Full.", error.getString("description"));
    }

    @Test
    public void reportsTheBattery() throws Exception {
        ecg.getBattery();
        sentPayload();
        reply(0xAB, 0xA6, 77);
        assertEquals("{\"battery\":77}", expectAction("action_get_battery"));
        // Checked straight after the battery report, so it shows that nothing else was queued.
        assertTrue(heard.isEmpty());
    }
}
