package melvinia.hgc.sensors.readers;

/**
 * ASCII character codes for the control characters used in communication streams.
 *
 */
public abstract class Ascii {

    /** Null. */
    public static final byte NUL = 0;

    /** Start of text. */
    public static final byte STX = 2;

    /** End of text. */
    public static final byte ETX = 3;

    /** Acknowledgment. */
    public static final byte ACK = 6;

    /** Negative-acknowledgment. */
    public static final byte NAK = 21;
}
