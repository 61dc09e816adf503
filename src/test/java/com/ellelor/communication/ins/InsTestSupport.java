package com.ellelor.communication.ins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.PlayedDeviceComm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Plays a device at the link for the instruction-set tests and records what the sets report. */
public abstract class InsTestSupport {

    /**
     * The sets report this MAC as the serial number.
     */
    static final String MAC = "A4D578000001";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final PlayedDeviceComm device = new PlayedDeviceComm();
    /** Each notification as [action, message]; each connection change as ["state", status]. */
    protected final BlockingQueue<List<Object>> heard = new LinkedBlockingQueue<>();
    /**
     * Actions and connection states share one queue, so the tests check their relative order.
     */
    protected final InsCallback callback = (mac, type, action, message) -> heard.add(Arrays.asList(action, message));
    protected final BaseCommCallback commCallback =
            (String mac, String type, int status, int errorId, Map<String, Object> extras) -> heard.add(Arrays.asList("state", status));
    private int sequence;

    protected List<Object> next() throws InterruptedException {
        // The sets answer on their own threads, so the wait is bounded rather than immediate.
        List<Object> event = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("the set reported nothing", event);
        return event;
    }

    /** Expects the next notification to be this action, and returns its message. */
    protected String expectAction(String action) throws InterruptedException {
        List<Object> event = next();
        assertEquals(action, event.get(0));
        return (String) event.get(1);
    }

    /** The payload of the next frame the app sent: device type, command, arguments. */
    protected byte[] sentPayload() throws InterruptedException {
        byte[] frame = device.nextSent(5000);
        assertNotNull("the app sent nothing", frame);
        // The four leading bytes and the last byte of each frame are not part of the payload.
        return Arrays.copyOfRange(frame, 4, frame.length - 1);
    }

    protected void expectSent(int... payload) throws InterruptedException {
        byte[] expected = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            expected[i] = (byte) payload[i];
        }
        assertArrayEquals(expected, sentPayload());
    }

    /** Plays a reply of the device type with this command and data. */
    protected void reply(int deviceType, int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        // Each reply takes the next sequence number. JUnit builds a fresh instance per test, so
        // every test starts from 0.
        device.reply(sequence++, deviceType, command, bytes);
    }

    /** Plays identification: checks the app's answer to a challenge against the key, then accepts. */
    protected void playIdentification(int deviceType, String key) throws Exception {
        byte[] request = sentPayload();
        assertEquals((byte) deviceType, request[0]);
        assertEquals((byte) 0xFA, request[1]);
        // 18 bytes: device type, command 0xFA and 16 bytes.
        assertEquals(18, request.length);
        int[] challenge = new int[16];
        byte[] challengeBytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The challenge is the fixed 16 bytes 0x30 to 0x3F.
            challenge[i] = 0x30 + i;
            challengeBytes[i] = (byte) challenge[i];
        }
        reply(deviceType, 0xFB, challenge);
        byte[] response = sentPayload();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(challengeBytes);
        md5.update(key.getBytes(StandardCharsets.UTF_8));
        // Bytes 2 to 17 of the answer must be the MD5 of the challenge followed by the UTF-8 key.
        assertArrayEquals(md5.digest(), Arrays.copyOfRange(response, 2, 18));
        assertEquals((byte) 0xFC, response[1]);
        // Command 0xFD accepts the device, which must be reported as connection state 1.
        reply(deviceType, 0xFD);
        assertEquals(Arrays.asList("state", 1), next());
    }
}
