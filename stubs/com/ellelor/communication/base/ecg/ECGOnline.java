package com.ellelor.communication.base.ecg;

/**
 * Stand-in for the outside ECG signal library, live part. Each packet holds signed 16-bit
 * big-endian samples at 250 Hz; a beat is a rise through 1000. The samples come back as the
 * filtered data, and the heart rate is taken from the distance between the last two beats.
 */
public class ECGOnline {

    public static final int DATA_READY = 0x01;
    public static final int HEART_RATE_READY = 0x02;

    private float[] data = new float[0];
    private int heartRate;
    private long sample;
    private long lastBeat = -1;
    private int previous;

    public void onlineInit() {
        data = new float[0];
        heartRate = 0;
        sample = 0;
        lastBeat = -1;
        previous = 0;
    }

    /** Takes a packet; returns which of the data and the heart rate are ready. */
    public int onlineDataFiltering(byte[] packet) {
        int flags = 0;
        data = new float[packet.length / 2];
        for (int i = 0; i < data.length; i++, sample++) {
            int value = (short) (((packet[2 * i] & 0xFF) << 8) | (packet[2 * i + 1] & 0xFF));
            data[i] = value;
            if (previous < 1000 && value >= 1000) {
                if (lastBeat >= 0) {
                    heartRate = (int) (15000 / (sample - lastBeat));
                    flags |= HEART_RATE_READY;
                }
                lastBeat = sample;
            }
            previous = value;
        }
        return data.length > 0 ? flags | DATA_READY : flags;
    }

    public float[] getOnlineData() {
        return data;
    }

    public int getOnlineHR() {
        return heartRate;
    }
}
