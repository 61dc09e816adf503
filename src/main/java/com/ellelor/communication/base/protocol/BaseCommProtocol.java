package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

import java.util.Arrays;

/**
 * Frames the instruction sets' commands for the link and unpacks the device's replies.
 * <p>
 * Framing (the plainest one; the device's own is not in the tree): a header byte ({@code 0xB0}
 * for a command, {@code 0xA0} for an acknowledgement), a 16-bit big-endian length counting the
 * sequence and the payload, a sequence byte, the payload, and a checksum byte that is the low
 * byte of the sum of the length, sequence and payload bytes. A command's payload is the device type, the command
 * byte and its arguments; a reply is unpacked into {@code haveNewData(command, sequence, bytes
 * after the command)}. A frame whose length or checksum is wrong reaches
 * {@code haveNewData(-1, 0, frame)}.
 */
public abstract class BaseCommProtocol {

    public static final int HEADER_COMMAND = 0xB0;
    public static final int HEADER_ACK = 0xA0;

    private final BaseComm comm;
    private final String mac;
    private final NewDataCallback callback;
    private int sequence;
    private boolean identified;

    protected BaseCommProtocol(BaseComm comm, String mac, NewDataCallback callback) {
        this.comm = comm;
        this.mac = mac;
        this.callback = callback;
        // Registers in the constructor, so frames can arrive before a subclass has finished its
        // own constructor. destroy undoes this.
        comm.addCommNotify(mac, this);
    }

    /** Sends a command; a protocol bound to one device sends to it whatever mac is given. */
    public void packageData(String mac, byte[] data) {
        // A non-null bound mac always wins over the argument.
        comm.sendData(this.mac != null ? this.mac : mac, frame(HEADER_COMMAND, data));
    }

    /** Acknowledges a reply. */
    public void packageDataAsk(byte[] data) {
        comm.sendData(mac, frame(HEADER_ACK, data));
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public void destroy() {
        comm.removeCommNotify(mac);
    }

    private synchronized byte[] frame(int header, byte[] payload) {
        // Five bytes of overhead: header, two length bytes, sequence and checksum. For example, a
        // 3-byte payload gives an 8-byte frame with length 4.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) header;
        // The length counts the sequence byte plus the payload, high byte first.
        frame[1] = (byte) ((payload.length + 1) >> 8);
        frame[2] = (byte) (payload.length + 1);
        frame[3] = (byte) sequence;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        // Computed only after every other byte is in place, since the checksum covers the length,
        // sequence and payload.
        frame[frame.length - 1] = checksum(frame);
        // Wraps from 255 to 0. The method is synchronized, so concurrent sends never share a
        // sequence.
        sequence = (sequence + 1) & 0xFF;
        return frame;
    }

    static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            // Signed bytes are added, but only the low byte is kept, which equals the unsigned sum
            // modulo 256.
            sum += frame[i];
        }
        return (byte) sum;
    }

    /** Unpacks a frame that arrived from the device. */
    public void unPackageData(byte[] frame) {
        // Seven is the shortest frame: header, two length bytes, sequence, device type, command
        // and checksum. The length test runs only on frames that pass this.
        if (frame.length < 7 || ((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) != frame.length - 4
                || checksum(frame) != frame[frame.length - 1]) {
            // A bad frame is handed on whole, marked by command -1.
            callback.haveNewData(-1, 0, frame);
            return;
        }
        // frame[4] is the device type, frame[5] the command
        callback.haveNewData(frame[5] & 0xFF, frame[3] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length - 1));
    }
}
