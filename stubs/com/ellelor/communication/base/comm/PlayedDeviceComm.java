package com.ellelor.communication.base.comm;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device end of the link (the device itself can't be had here): keeps the
 * frames the app sends for its caller (a test, an example) to read, and hands the frames that its
 * caller plays as the device's replies to the protocol registered for the device.
 */
public class PlayedDeviceComm implements BaseComm {

    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private volatile BaseCommProtocol protocol;
    private volatile boolean disconnected;

    @Override
    public void sendData(String mac, byte[] data) {
        sent.add(data);
    }

    @Override
    public void addCommNotify(String mac, BaseCommProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void removeCommNotify(String mac) {
        protocol = null;
    }

    @Override
    public void disconnect(String mac) {
        disconnected = true;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /** The next frame the app sent, waiting up to the given milliseconds; null if none came. */
    public byte[] nextSent(long millis) throws InterruptedException {
        return sent.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Plays a reply: a command frame of the device type, the command and its data. */
    public void reply(int sequence, int deviceType, int command, byte... data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) BaseCommProtocol.HEADER_COMMAND;
        frame[1] = (byte) ((data.length + 3) >> 8);
        frame[2] = (byte) (data.length + 3);
        frame[3] = (byte) sequence;
        frame[4] = (byte) deviceType;
        frame[5] = (byte) command;
        System.arraycopy(data, 0, frame, 6, data.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        receive(frame);
    }

    /** Plays raw bytes as a frame from the device. */
    public void receive(byte[] frame) {
        protocol.unPackageData(frame);
    }
}
