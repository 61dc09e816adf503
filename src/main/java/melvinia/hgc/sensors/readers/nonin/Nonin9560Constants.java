package melvinia.hgc.sensors.readers.nonin;

/**
 * Constants shared by the classes that communicate with a Nonin 9560 device.
 */
public class Nonin9560Constants {
    /** Data type identifier for the data format used to receive realtime data. */
    public static final byte DATA_FORMAT_DATA_TYPE = 0x02;

    /** Opcode for setting the data format. */
    public static final int SET_DATA_FORMAT_OPCODE = 0x70;

    /** Opcode for getting the time. */
    public static final int GET_TIME_OPCODE = 0x72;

    /** Opcode for setting the time. */
    public static final int SET_TIME_OPCODE = 0x72;

    /** Opcode for getting and setting the time. */
    public static final int GET_SET_TIME_OPCODE = 0x72;
}
