package com.ellelor.communication.ins;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.PlayedDeviceComm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the caller's part for the BP3L instruction set: creates it on a played link, identifies
 * the monitor, takes a measurement and prints the notifications.
 * Run with: mvn -q test -Dtest=InstructionSetExample
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionSetExample {

    private final PlayedDeviceComm monitor = new PlayedDeviceComm();
    private int sequence;

    private byte[] nextPayload() throws InterruptedException {
        byte[] frame = monitor.nextSent(5000);
        // Drops the header, the two length bytes, the sequence byte and the trailing checksum,
        // which leaves the device type, the command and its arguments.
        return Arrays.copyOfRange(frame, 4, frame.length - 1);
    }

    private void reply(int command, byte... data) {
        // Each reply takes the next sequence number, so no two replies in one run share a
        // sequence.
        monitor.reply(sequence++, 0xA1, command, data);
    }

    @Test
    public void identifyAndMeasure() throws Exception {
        InsCallback callback = (mac, type, action, message) -> System.out.println(action + ": " + message);
        BaseCommCallback connection = (String mac, String type, int status, int error, Map<String, Object> extras) ->
                System.out.println("connection state: " + status);
        A1InsSet_Bp3l bp3l = new A1InsSet_Bp3l(RuntimeEnvironment.getApplication(), monitor, "user",
                "A4D578000001", "BP3L", callback, connection);

        // identification: the monitor challenges the app and checks its answer
        bp3l.identify();
        // The identify command itself is not checked; it is read only so that the next read gets
        // the app's answer.
        nextPayload();
        byte[] challenge = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        reply(0xFB, challenge);
        // Skips the device type and command bytes and keeps 16 answer bytes, the length of an MD5
        // digest.
        byte[] answer = Arrays.copyOfRange(nextPayload(), 2, 18);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(challenge);
        md5.update("BP3L".getBytes(StandardCharsets.UTF_8));
        // The expected answer is the MD5 of the challenge followed by "BP3L". A mismatch gets 0xFE
        // instead of 0xFD.
        reply(Arrays.equals(answer, md5.digest()) ? 0xFD : 0xFE);

        // a measurement: zeroing, pressure, result 120/80 with pulse 72
        bp3l.startMeasure();
        // The start command is read and discarded, as with identify.
        nextPayload();
        reply(48);
        reply(50);
        reply(62, (byte) 0x04, (byte) 0x44);
        reply(54, (byte) 40, (byte) 80, (byte) 72, (byte) 0, (byte) 0);
        bp3l.destroy();
    }
}
