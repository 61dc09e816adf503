package com.ellelor.communication.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Distances between two times written in one pattern. */
public final class DateUtils {

    private DateUtils() {
    }

    /** Days, hours, minutes and seconds from one time to the other, or null if either can't be read. */
    public static long[] getDistanceTimes(String from, String to, String pattern) {
        try {
            long seconds = Math.abs(seconds(from, to, pattern));
            // 90061 s gives 1 day, 1 h, 1 min, 1 s; the sign is dropped, so the order of the two
            // times doesn't matter.
            return new long[] {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        } catch (ParseException e) {
            return null;
        }
    }

    /** Seconds from one time to the other; 0 if either can't be read. */
    public static long getSecondsOfDistanceTimes(String from, String to, String pattern) {
        try {
            return seconds(from, to, pattern);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static long seconds(String from, String to, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Positive when to is later; milliseconds under a whole second are cut off.
        return (format.parse(to).getTime() - format.parse(from).getTime()) / 1000;
    }
}
