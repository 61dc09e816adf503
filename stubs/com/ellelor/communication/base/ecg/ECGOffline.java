package com.ellelor.communication.base.ecg;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside ECG signal library, recording part. The recording holds signed 16-bit
 * big-endian samples at 250 Hz. Beats are rises through 1000; the features are the beats' sample
 * numbers (counted from the given start sample); the heart rate is given as average, maximum,
 * minimum and beat count for each hour, then once more for the whole recording; lead-off is each
 * run of at least one second of zero samples, as its first and last sample numbers.
 */
public class ECGOffline {

    public static final int DATA = 0x01;
    public static final int HEART_RATE = 0x02;
    public static final int FEATURE = 0x04;
    public static final int LEAD_OFF = 0x08;

    private static final int RATE = 250;

    private byte[] data = new byte[0];
    private int[] heartRate = new int[0];
    private int[] feature = new int[0];
    private int[] leadOff = new int[0];

    /** Analyses a recording; returns which results it has. */
    public int offlineDataFiltering(byte[] recording, int startSample) {
        data = recording.clone();
        List<Integer> beats = new ArrayList<>();
        List<Integer> off = new ArrayList<>();
        int previous = 0;
        int zeroRun = 0;
        int samples = recording.length / 2;
        for (int i = 0; i <= samples; i++) {
            int value = i < samples ? (short) (((recording[2 * i] & 0xFF) << 8) | (recording[2 * i + 1] & 0xFF)) : 1;
            if (previous < 1000 && value >= 1000) {
                beats.add(startSample + i);
            }
            if (value == 0) {
                zeroRun++;
            } else {
                if (zeroRun >= RATE) {
                    off.add(startSample + i - zeroRun);
                    off.add(startSample + i - 1);
                }
                zeroRun = 0;
            }
            previous = value;
        }
        feature = toArray(beats);
        leadOff = toArray(off);
        heartRate = heartRates(beats, startSample);
        int flags = samples > 0 ? DATA : 0;
        flags |= beats.size() > 1 ? HEART_RATE : 0;
        flags |= beats.isEmpty() ? 0 : FEATURE;
        return flags | (off.isEmpty() ? 0 : LEAD_OFF);
    }

    private static int[] heartRates(List<Integer> beats, int startSample) {
        List<Integer> result = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        List<Integer> hour = new ArrayList<>();
        int currentHour = -1;
        for (int i = 1; i < beats.size(); i++) {
            int rate = 60 * RATE / (beats.get(i) - beats.get(i - 1));
            int beatHour = (beats.get(i) - startSample) / (3600 * RATE);
            if (beatHour != currentHour && !hour.isEmpty()) {
                summarise(hour, result);
                hour.clear();
            }
            currentHour = beatHour;
            hour.add(rate);
            all.add(rate);
        }
        if (!hour.isEmpty()) {
            summarise(hour, result);
            summarise(all, result);
        }
        return toArray(result);
    }

    private static void summarise(List<Integer> rates, List<Integer> into) {
        int sum = 0;
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int rate : rates) {
            sum += rate;
            max = Math.max(max, rate);
            min = Math.min(min, rate);
        }
        into.add(sum / rates.size());
        into.add(max);
        into.add(min);
        into.add(rates.size());
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    public byte[] getOfflineData() {
        return data;
    }

    public int[] getOfflineHR() {
        return heartRate;
    }

    public int[] getOfflineFeature() {
        return feature;
    }

    public int[] getOfflineLeadoff() {
        return leadOff;
    }
}
