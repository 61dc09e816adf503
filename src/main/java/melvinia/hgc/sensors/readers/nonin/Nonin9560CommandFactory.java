package melvinia.hgc.sensors.readers.nonin;

/**
 * A factory for creating commands for Nonin 9560 pulse oximeters.
 */
public class Nonin9560CommandFactory {
    /**
     * Create the command for setting the device data format.
     *
     * @param dataFormat The data format to use.
     *
     * @return The command for setting the device data format.
     *
     * @throws IllegalArgumentException If <code>dataFormat</code> is
     * <code>null</code>.
     */
    public Nonin9560Command setDataFormat(Nonin9560DataFormat dataFormat) {
        if (dataFormat == null) {
            throw new IllegalArgumentException("dataFormat argument must not be null");
        }

        // The two argument bytes are the data type, then the format number. For example,
        // REALTIME_SNAPSHOT gives {0x02, 8}.
        byte[] arguments = new byte[] {
                Nonin9560Constants.DATA_FORMAT_DATA_TYPE,
                (byte) dataFormat.getValue()
        };

        return new Nonin9560Command(Nonin9560Constants.SET_DATA_FORMAT_OPCODE, arguments);
    }
}
