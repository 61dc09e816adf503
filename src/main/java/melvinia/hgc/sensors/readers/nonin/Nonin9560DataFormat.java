package melvinia.hgc.sensors.readers.nonin;

/**
 * A data format understood by the 9560 device.
 */
public class Nonin9560DataFormat {
    /**
     * Data format #7 - Realtime full-scale synchronized waveform and
     * measurement along with active session time.
     */
    public static final Nonin9560DataFormat REALTIME_FULLSCALE_WAVEFORM = new Nonin9560DataFormat(7);

    /**
     * Data format #2 - Realtime compressed waveform and measurement along with
     * active session time.
     */
    public static final Nonin9560DataFormat REALTIME_COMPRESSED_WAVEFORM = new Nonin9560DataFormat(2);

    /**
     * Data format #8 - Realtime snapshot of measurement along with active
     * session time without a waveform.
     */
    public static final Nonin9560DataFormat REALTIME_SNAPSHOT = new Nonin9560DataFormat(8);

    /** Data format 13 - Smartpoint mode. */
    public static final Nonin9560DataFormat SMARTPOINT = new Nonin9560DataFormat(13);

    /** The format. */
    private int dataFormat;

    /**
     * Create an instance that identifies a Nonin 9560 data format.
     * @param dataFormat The format.
     */
    private Nonin9560DataFormat(int dataFormat) {
        // The constructor is private, so the constants above are the only instances. There is no
        // equals, so compare them by identity.
        this.dataFormat = dataFormat;
    }

    /**
     * Provide a string representing the format.
     *
     * @return A string representing the format.
     */
    @Override
    public String toString() {
        // This is the bare format number, for example "8" for REALTIME_SNAPSHOT.
        return String.valueOf(dataFormat);
    }

    /**
     * The value for the device.
     *
     * @return The value for the device.
     */
    public int getValue() {
        return dataFormat;
    }
}
