package melvinia.hgc.sensors.readers.nonin;

import java.util.Calendar;

import melvinia.util.ValidationUtils;

/**
 * Contains data (the time etc from the device) produced by a completed pulse
 * oximeter measurement.
 */
public class NoninOximeterReading {
    /** Minimum value for a pulse rate reading. */
    public static final int MIN_PULSE_RATE = 0;
    /** Maximum value for a pulse rate reading. */
    public static final int MAX_PULSE_RATE = 511;
    /** Minimum value for an SpO2 rate reading. */
    public static final int MIN_SPO2 = 0;
    /** Maximum value for an SpO2 rate reading. */
    public static final int MAX_SPO2 = 127;

    /** Status flag indicating low battery */
    public static final int STATUS_LOW_BATTERY = 0x0001;

    /** Status flag indicating data is from memory and not a current reading. */
    public static final int STATUS_FROM_MEMORY = 0x0010;

    /** Status flag indicating no measurement. */
    public static final int STATUS_NO_MEASUREMENT = 0x0100;

    /** Status flag indiciating a SmartPoint™ measurement. */
    public static final int STATUS_SMARTPOINT_MEASUREMENT = 0x0200;

    /** Bitmask of all known status flags. */
    private static final int STATUS_ALL = 0x0311;

    /** The date of the measurement. */
    private Calendar date;

    /** Pulse rate (in beats per minute). */
    private int pulseRate;
    /** Oxygen saturation (SpO2) percentage. */
    private int spO2;
    /** Status flags indicating the state of the measurement. */
    private int statusFlags;

    /**
     * Create new <tt>NoninOximeterReading</tt>s.
     *
     * @param date The time at which the reading was received.
     * @param pulseRate Pulse rate (in beats per minute).
     * @param spO2 Oxygen saturation (SpO2) percentage.
     * @param statusFlags Status flags indicating the state of the measurement.
     *
     * @throws IllegalArgumentException If <tt>date</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException If <tt>pulseRate</tt> is less than
     * <tt>MIN_PULSE_RATE</tt> or greater than <tt>MAX_PULSE_RATE</tt>.
     * @throws IllegalArgumentException If <tt>spO</tt> is less than
     * <tt>MIN_SPO2</tt> or greater than <tt>MAX_SPO2</tt>.
     */
    public NoninOximeterReading(Calendar date, int pulseRate, int spO2, int statusFlags) {
        ValidationUtils.verifyThatArgumentIsNotNull("date", date);

        // The accepted ranges are 0 to 511 for pulse and 0 to 127 for SpO2. Values outside them
        // are rejected rather than clamped.
        if ((pulseRate < MIN_PULSE_RATE) || (pulseRate > MAX_PULSE_RATE)) {
            throw new IllegalArgumentException("pulse rate (" + pulseRate + ") is out of range");
        }

        if ((spO2 < MIN_SPO2) || (spO2 > MAX_SPO2)) {
            throw new IllegalArgumentException("SpO2 (" + spO2 + ") is out of range (0-100)");
        }

        this.date = date;
        this.pulseRate = pulseRate;
        this.spO2 = spO2;
        // Unknown bits are dropped, for example 0x0F13 is stored as 0x0311. This keeps equals and
        // getStatusFlags limited to known flags.
        this.statusFlags = statusFlags & STATUS_ALL;
    }

    /**
     * The date-time on which the reading was received.
     *
     * @return The date-time on which the reading was received.
     */
    public Calendar getDate() {
        return date;
    }

    /**
     * The pulse rate (in beats per minute).
     *
     * @return The pulse rate.
     */
    public int getPulseRate() {
        return pulseRate;
    }

    /**
     * The oxygen saturation (SpO2) percentage.
     *
     * @return The oxygen saturation (SpO2) percentage.
     */
    public int getSpO2() {
        return spO2;
    }

    /**
     * The status flags modifying how to interpret the read values.
     *
     * @return The status flags for the reading.
     */
    public int getStatusFlags() {
        return statusFlags;
    }

    /**
     * Check if a status flag is set for this reading.
     *
     * @param flag The identifier for which flag to check.
     *
     * @return true if the reading has the specified flag set.
     */
    public boolean hasStatusFlag(int flag) {
        // This is true if any bit of the mask is set, so a mask of several flags matches when just
        // one of them is present.
        return (flag & statusFlags) != 0;
    }

    /**
     * Build a string describing the reading.
     *
     * @return String representing reading.
     */
    @Override
    public String toString() {
        return date.getTime().toString() + " pulse=" + pulseRate + " bpm, SpO2=" + spO2 + "% (flags=" + statusFlags
                + ")";
    }

    /**
     * Checks the equality of two readings.
     *
     * @returns True if two reading objects are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        // Compare if of the same instance.
        if (((obj != null) && (obj instanceof NoninOximeterReading))) {
            NoninOximeterReading objReading = (NoninOximeterReading) obj;
            // Dates are compared as instants, so Calendars in different time zones for the same
            // moment compare equal.
            if (date.getTime().equals(objReading.date.getTime()) && (pulseRate == objReading.pulseRate)
                    && (spO2 == objReading.spO2) && (statusFlags == objReading.statusFlags)) {
                equal = true;
            }
        }
        return equal;

    }

    /**
     * Not implemented
     */
    @Override
    public int hashCode() {
        throw new RuntimeException("hashCode not currently supported");
    }
}
