/*
 * Robolectric tests that drive the BP3L instruction set with scripted replies through the
 * InsTestSupport helpers. Each test issues a command, consumes what was sent, feeds replies made
 * of 0xA1, a command byte and data, and checks the actions announced with their JSON, what the
 * instruction set sends back, and the device link.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A1InsSet_Bp3lTest extends InsTestSupport {

    /**
     * Built from the support class's fixtures; MAC must come back as the serial number in
     * handsAnIdentifiedDeviceOn.
     */
    private final A1InsSet_Bp3l bp3l = new A1InsSet_Bp3l(context, device, "user", MAC, "BP3L", callback, commCallback);

    @Test
    public void identifiesAndIsDisconnectedWhenRefused() throws Exception {
        // The first identify completes through playIdentification; the second is answered with
        // 0xFE, after which the device must be disconnected.
        bp3l.identify();
        playIdentification(0xA1, "BP3L");
        bp3l.identify();
        sentPayload();
        reply(0xA1, 0xFE);
        assertTrue(device.isDisconnected());
    }

    @Test
    public void reportsTheBattery() throws Exception {
        bp3l.getBattery();
        sentPayload();
        // A battery byte of 80 is reported as is, while 0 must be reported as 100.
        reply(0xA1, 32, 80);
        assertEquals("{\"battery\":80}", expectAction("battery_bp"));
        reply(0xA1, 32, 0);
        assertEquals("{\"battery\":100}", expectAction("battery_bp"));
    }

    @Test
    public void measures() throws Exception {
        bp3l.startMeasure();
        sentPayload();
        reply(0xA1, 48);
        assertEquals("{}", expectAction("zoreing_bp"));
        reply(0xA1, 50);
        // Command 50 must be echoed back before zeroing is announced as over.
        expectSent(0xA1, 50);
        assertEquals("{}", expectAction("zoreover_bp"));
        // The two bytes 0x04, 0x44 must come out as a pressure of 80.
        reply(0xA1, 62, 0x04, 0x44);
        assertEquals("{\"pressure\":80}", expectAction("online_pressure_bp"));
        // Command 60 carries a pulse wave without a heartbeat and 61 one with a heartbeat; the
        // five samples after the pressure bytes appear in order.
        reply(0xA1, 60, 0, 0x04, 0x44, 1, 2, 3, 4, 5);
        JSONObject wave = new JSONObject(expectAction("online_pulsewave_bp"));
        assertEquals("[1,2,3,4,5]", wave.getString("wave"));
        assertFalse(wave.getBoolean("heartbeat"));
        reply(0xA1, 61, 1, 0x04, 0x44, 6, 7, 8, 9, 10);
        assertTrue(new JSONObject(expectAction("online_pulsewave_bp")).getBoolean("heartbeat"));
        // The heart rate 72 is the third data byte, and dataID must be 32 characters long.
        reply(0xA1, 54, 40, 80, 72, 0, 0);
        JSONObject result = new JSONObject(expectAction("online_result_bp"));
        assertEquals(72, result.getInt("heartRate"));
        // the keys of the pressures and flags are blank in this build, so the last flag stands
        assertFalse(result.getBoolean(""));
        assertEquals(32, result.getString("dataID").length());
        // after the result, pressure packets are ignored
        reply(0xA1, 62, 0x04, 0x44);
        // Command 59 ends the measurement with a stop action carrying no data.
        reply(0xA1, 59);
        assertEquals(Arrays.asList("stop", null), next());
    }

    @Test
    public void reportsAMeasurementError() throws Exception {
        bp3l.startMeasure();
        sentPayload();
        // Error 1 is announced with its description, and command 56 is then echoed back.
        reply(0xA1, 56, 1);
        JSONObject error = new JSONObject(expectAction("error_bp"));
        assertEquals(1, error.getInt("error"));
        assertEquals("Not find high pressure.", error.getString("description"));
        expectSent(0xA1, 56);
    }

    @Test
    public void interrupts() throws Exception {
        bp3l.startMeasure();
        sentPayload();
        // The interrupt is sent before zeroing starts; reply 55 must then give an interrupted
        // action with no data.
        bp3l.interruptMeasure();
        sentPayload();
        reply(0xA1, 48);
        reply(0xA1, 55);
        assertEquals(Arrays.asList("interrupted_bp", null), next());
    }

    @Test
    public void handsAnIdentifiedDeviceOn() throws Exception {
        // A 70-byte identification block with the protocol string at 0, the accessory name at 16,
        // the manufacturer at 38 and the model number at 54, zero-padded, with bytes 32 and 35 set
        // to 1.
        byte[] idps = new byte[70];
        System.arraycopy("com.bp.bp3l".getBytes(), 0, idps, 0, 11);
        System.arraycopy("BP3L".getBytes(), 0, idps, 16, 4);
        idps[32] = 1;
        idps[35] = 1;
        System.arraycopy("Maker".getBytes(), 0, idps, 38, 5);
        System.arraycopy("BP3L 11070".getBytes(), 0, idps, 54, 10);
        int[] reply = new int[idps.length];
        // The bytes are copied into ints because reply takes int values.
        for (int i = 0; i < idps.length; i++) {
            reply[i] = idps[i];
        }
        reply(0xA1, 0xF0, reply);
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("msg.idps.", intent.getAction());
        assertEquals("com.bp.bp3l", intent.getStringExtra("protocolstring"));
        assertEquals("BP3L", intent.getStringExtra("accessoryname"));
        assertEquals("BP3L 11070", intent.getStringExtra("modenumber"));
        assertEquals("Maker", intent.getStringExtra("manufacture"));
        // The serial number comes from the MAC the instruction set was built with, not from the
        // block.
        assertEquals(MAC, intent.getStringExtra("serialnumber"));
        // every model name contains the blank model of this build: the ABI control takes it over
        assertNull(device.nextSent(300));
    }
}
