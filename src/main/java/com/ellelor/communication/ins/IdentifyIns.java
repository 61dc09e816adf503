package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the instruction sets: what they share about the device (callback, address, type,
 * link, protocol, context), a timer per command, identification and the common replies.
 * <p>
 * Identification: the request is the device type, the command {@code 0xFA} and sixteen random
 * challenge bytes. The device answers {@code 0xFB} with a challenge of its own; the response is
 * the device type, the command {@code 0xFC} and the MD5 digest of that challenge followed by the
 * UTF-8 bytes of the type key. The devices' key material is not in the tree: this is the
 * plainest derivation from the challenge and the key, and the device decides whether it accepts
 * ({@code 0xFD}) or refuses ({@code 0xFE}).
 */
public class IdentifyIns {

    /** The action reported when a command's expected reply does not come in time. */
    public static final String ACTION_COMMUNICATION_TIMEOUT = "communication_timeout";
    /**
     * The command byte of the device's identification reply; handleCommonData routes it to
     * handleIdpsData.
     */
    static final int IDPS_REPLY = 0xF0;

    /**
     * Keyed by command, so at most one live timer per command; read and changed only under this
     * object's lock.
     */
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Created on the first timeout and then kept; its daemon thread does not keep the process
     * alive.
     */
    private Timer timer;
    private InsCallback callback;
    private String mac;
    private String type;
    private BaseComm comm;
    private BaseCommProtocol protocol;
    private Context context;

    private static final class Pending {
        final TimerTask task;
        final int[] expected;

        Pending(TimerTask task, int[] expected) {
            this.task = task;
            this.expected = expected;
        }
    }

    void initIdentify(InsCallback callback, String mac, String type, BaseComm comm, BaseCommProtocol protocol,
            Context context) {
        this.callback = callback;
        this.mac = mac;
        this.type = type;
        this.comm = comm;
        this.protocol = protocol;
        this.context = context;
    }

    /** Reports a timeout for the command unless one of the expected replies arrives in time. */
    synchronized void startTimeout(final int command, long timeout, int... expected) {
        // A new start for the same command replaces the older timer, so only the latest one can
        // fire.
        Pending old = pending.remove(command);
        if (old != null) {
            old.task.cancel();
        }
        if (timer == null) {
            timer = new Timer("IdentifyIns", true);
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (IdentifyIns.this) {
                    // A task cancelled or replaced after it began running finds another entry or
                    // none here, and stays silent.
                    if (pending.get(command) == null || pending.get(command).task != this) {
                        return;
                    }
                    // Removed under the lock but reported outside it, so the callback never runs
                    // while this object is locked.
                    pending.remove(command);
                }
                reportTimeout(command);
            }
        };
        // With no expected replies the timer ends only by firing or by a new start of the same
        // command.
        pending.put(command, new Pending(task, expected));
        timer.schedule(task, timeout);
    }

    private void reportTimeout(int command) {
        Log.p("IdentifyIns", Log.Level.WARN, "timeout", getCommandDescription(command));
        // Without a callback the timeout is only logged.
        if (callback == null) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("command", command);
            message.put("description", getCommandDescription(command));
        } catch (JSONException e) {
            // Not expected with fixed names and an int or string value.
            throw new IllegalStateException(e);
        }
        callback.onNotify(mac, type, ACTION_COMMUNICATION_TIMEOUT, message.toString());
    }

    /** A reply arrived: the timers that expected it stop. */
    synchronized void stopTimeout(int reply) {
        // One reply may stop several commands that all expected it; the iterator removes entries
        // during the walk.
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending waiting = it.next();
            for (int expected : waiting.expected) {
                if (expected == reply) {
                    waiting.task.cancel();
                    it.remove();
                    // Once this entry is removed, its other expected codes need no check.
                    break;
                }
            }
        }
    }

    /**
     * Always 18 bytes: type, 0xFA, then 16 fresh random challenge bytes; the challenge is not kept
     * here.
     */
    byte[] buildIdentifyRequest(byte deviceType) {
        byte[] request = new byte[18];
        request[0] = deviceType;
        request[1] = (byte) 0xFA;
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        System.arraycopy(challenge, 0, request, 2, challenge.length);
        return request;
    }

    /**
     * Always 18 bytes, since an MD5 digest is exactly 16; a null key throws.
     */
    byte[] buildIdentifyResponse(byte[] challenge, String key, byte deviceType) {
        byte[] response = new byte[18];
        response[0] = deviceType;
        response[1] = (byte) 0xFC;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(challenge);
            md5.update(key.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(md5.digest(), 0, response, 2, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
        return response;
    }

    /** The replies every device may send: its identification (IDPS); others are only logged. */
    void handleCommonData(int command, int sequence, byte[] data) {
        if (command == IDPS_REPLY) {
            handleIdpsData(data);
        } else {
            // Bytes2HexString takes null data and gives an empty string.
            Log.p("IdentifyIns", Log.Level.DEBUG, "unhandled reply", command, sequence,
                    ByteBufferUtil.Bytes2HexString(data));
        }
    }

    /** Takes the device's identification; sets that know it override this. */
    void handleIdpsData(byte[] data) {
    }

    public String getCommandDescription(int command) {
        // At least two hex digits: 0xA gives "command 0x0A".
        return String.format("command 0x%02X", command);
    }

    /** Drops the context once its owner is gone. */
    void releaseContext(Context context) {
        // Compared by identity: a different owner's context leaves the kept one in place.
        if (this.context == context) {
            this.context = null;
        }
    }
}
