/*
 * Exercises a blood pressure instruction set for device type 0xA1 against a played device. Each
 * test calls a command on the set, takes the frame the set sent with sentPayload or expectSent,
 * plays the device's answer with reply, and reads the resulting notification from the heard queue.
 * Sent frames must be consumed in the order the set sends them, because each helper takes the next
 * one. Tests that change the JVM-wide default time zone rely on restoreZone to put it back
 * afterwards.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A1InsSet_Bp5sTest extends InsTestSupport {

    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Wired to the played device and both recording callbacks, so its frames and reports reach
     * this test. JUnit builds a new instance, and so a new set, for each test.
     */
    private final A1InsSet_Bp5s bp5s = new A1InsSet_Bp5s(context, device, "user", MAC, "BP5S", callback, commCallback);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void identifies() throws Exception {
        bp5s.identify();
        playIdentification(0xA1, "BP5S");
    }

    @Test
    public void reportsTheBatteryAndItsReplyStopsTheTimer() throws Exception {
        bp5s.getBattery();
        sentPayload();
        reply(0xA1, 32, 60, 1);
        JSONObject battery = new JSONObject(expectAction("battery_bp"));
        assertEquals(60, battery.getInt("battery"));
        assertEquals(1, battery.getInt("batteryStatus"));
        // An unanswered command ends in a communication-timeout report, so hearing nothing for 4.3
        // seconds after the battery reply shows that the reply cancelled that timer.
        assertNull(heard.poll(4300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportsACommandThatGetsNoReply() throws Exception {
        bp5s.getOfflineDataNum();
        sentPayload();
        JSONObject timeout = new JSONObject(expectAction(IdentifyIns.ACTION_COMMUNICATION_TIMEOUT));
        // The timeout's description names the command that was still waiting for an answer.
        assertEquals("getOfflineNum()", timeout.getString("description"));
    }

    @Test
    public void sendsTheClockWithTheZonesSignAndReportsTheFunctions() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-01:00"));
        bp5s.getFunctionInfo();
        // Payload layout: byte 0 is the device type, byte 1 the command, bytes 2 to 5 the clock in
        // seconds, and bytes 6 and 7 the zone offset.
        byte[] minus = sentPayload();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        bp5s.getFunctionInfo();
        byte[] plus = sentPayload();
        // Sixty minutes is 0x3C. West of GMT the high bit of byte 6 is set, giving 0x80 0x3C; east
        // of GMT it stays clear.
        assertEquals(Arrays.asList((byte) 0x80, (byte) 0x3C), Arrays.asList(minus[6], minus[7]));
        assertEquals(Arrays.asList((byte) 0x00, (byte) 0x3C), Arrays.asList(plus[6], plus[7]));
        long now = System.currentTimeMillis() / 1000;
        // Reassembles bytes 2 to 5 big-endian. Masking with 0xFF undoes sign extension, and the
        // long mask keeps the top byte from turning negative after the 24-bit shift.
        long sent = ((plus[2] & 0xFFL) << 24) | ((plus[3] & 0xFF) << 16) | ((plus[4] & 0xFF) << 8) | (plus[5] & 0xFF);
        // Five seconds allow for the time between sending the frame and checking it.
        assertTrue(Math.abs(now - sent) < 5);
        // The 3 and the final 200 come back as the memory group count and the maximum capacity.
        reply(0xA1, 33, 0, 0x11, 3, 0, 0x0C, 0x01, 0, 0, 200);
        JSONObject info = new JSONObject(expectAction("function_info_bp"));
        assertTrue(info.getBoolean("haveOffline"));
        assertTrue(info.getBoolean("function_have_measure_offline"));
        assertTrue(info.getBoolean("function_if_abi_machine"));
        assertEquals(3, info.getInt("function_memory_group"));
        assertEquals(200, info.getInt("function_max_memory_capacity"));
    }

    @Test
    public void measures() throws Exception {
        bp5s.startMeasure();
        sentPayload();
        reply(0xA1, 48);
        assertEquals(Arrays.asList("zoreing_bp", null), next());
        reply(0xA1, 50);
        assertEquals("Zero over", expectAction("zoreover_bp"));
        // The set echoes command 50 back to acknowledge the end of zeroing.
        expectSent(0xA1, 50);
        // The two raw bytes 0x04 0x44 are reported as a pressure of 80.
        reply(0xA1, 62, 0x04, 0x44);
        assertEquals("{\"pressure\":80}", expectAction("online_pressure_bp"));
        reply(0xA1, 61, 0, 0x04, 0x44, 1, 2, 3, 4);
        JSONObject wave = new JSONObject(expectAction("online_pulsewave_bp"));
        assertEquals("[1,2,]", wave.getString("wave"));
        assertTrue(wave.getBoolean("heartbeat"));
        reply(0xA1, 54, 45, 85, 70, 0, 1);
        JSONObject result = new JSONObject(expectAction("online_result_bp"));
        assertEquals(70, result.getInt("heartRate"));
        assertTrue(result.getBoolean(""));
        // The set acknowledges the result by echoing command 54.
        expectSent(0xA1, 54);
    }

    @Test
    public void countsAndReadsTheOfflineRecordsToTheEnd() throws Exception {
        bp5s.getOfflineDataNum();
        sentPayload();
        // The bytes 0, 0, 2 give a record count of 2.
        reply(0xA1, 64, 0, 0, 2);
        assertEquals("{\"offlinenum\":2}", expectAction("offlinenum"));
        bp5s.getOfflineData();
        sentPayload();
        // one packet with more to come, then the last one
        reply(0xA1, 65, 0, 1, 0, 1, 0x67, 0x5A, 0x3B, 0x80, 80, 40, 72, 0x90);
        JSONArray first = new JSONObject(expectAction("historicaldata_bp")).getJSONArray("data");
        assertEquals(72, first.getJSONObject(0).getInt("heartbeat"));
        assertTrue(first.getJSONObject(0).getBoolean("flag_have_ihb"));
        assertTrue(first.getJSONObject(0).getBoolean("body_movement"));
        // Each packet is followed by a new request from the set, which is consumed here before the
        // next packet is played.
        sentPayload();
        reply(0xA1, 65, 0, 0, 0, 2, 0x67, 0x5A, 0x3C, 0x00, 82, 38, 66, 0x00);
        assertEquals(66, new JSONObject(expectAction("historicaldata_bp")).getJSONArray("data")
                .getJSONObject(0).getInt("heartbeat"));
        // The set also sends a frame after the last packet, and it reports the end of the history.
        sentPayload();
        assertEquals(Arrays.asList("get_historical_over_bp", null), next());
    }

    @Test
    public void deletesTheMemory() throws Exception {
        bp5s.deleteMemoryData();
        sentPayload();
        reply(0xA1, 69);
        assertEquals("delete ok", expectAction("action_delete_all_memory_success"));
    }

    @Test
    public void switchesToOfflineMeasuringAndReportsPowerOff() throws Exception {
        bp5s.setOffLineDataOpen(true);
        // The set sends command 36 first, and sends command 34 with argument 1 only once the
        // device has answered command 36.
        expectSent(0xA1, 36, 0x55, 0, 0);
        reply(0xA1, 36);
        expectSent(0xA1, 34, 1, 0, 0);
        reply(0xA1, 34);
        assertEquals("set mode to c successful", expectAction("action_set_mode"));
        // Command 35 arrives unrequested, with no command from the app before it.
        reply(0xA1, 35);
        assertEquals("Power off", expectAction("action_power_off"));
    }
}
