package melvinia.hgc.sensors.readers.nonin;

/**
 * A command that can be sent to a Nonin 9560 device.
 */
public class Nonin9560Command {
    /** Minimum value for an opcode. */
    public static final int MIN_OPCODE = 0;
    /** Maximum value for an opcode. */

    public static final int MAX_OPCODE = 255;

    /** Maximum size in bytes of a command's arguments. */
    public static final int MAX_ARGUMENTS_SIZE = 255;

    /** The opcode. */
    private final int opcode;
    /** The arguments. */
    private final byte[] arguments;

    /**
     * Create a new <code>Nonin9560Command</code> that performs the specified
     * operation and takes the specified arguments.
     *
     * @param opcode The opcode that identifies the operation that this command
     * requests.
     * @param arguments The bytes that are the arguments to the command.
     *
     * @throws IllegalArgumentException If <code>opcode</code> is less than
     * {@value #MIN_OPCODE} or greater than {@value #MAX_OPCODE}.
     * @throws IllegalArgumentException If <code>arguments</code> is to large
     * (maximum size of {@value #MAX_ARGUMENTS_SIZE} bytes).
     */
    public Nonin9560Command(int opcode, byte[] arguments) {
        // The opcode is sent as a single byte in the frame, so it must fit in 0 to 255.
        if ((opcode < MIN_OPCODE) || (opcode > MAX_OPCODE)) {
            throw new IllegalArgumentException("opcode value (" + opcode + ") is out of range");
        }
        // The argument length is sent as a single byte before the arguments, which caps them at
        // 255 bytes.
        if (arguments.length > MAX_ARGUMENTS_SIZE) {
            throw new IllegalArgumentException("arguments array is too large (maximum " + MAX_ARGUMENTS_SIZE
                    + " bytes)");
        }

        this.opcode = opcode;
        this.arguments = arguments;
    }

    /**
     * The opcode for this command.
     *
     * @return The opcode.
     */
    public int getOpcode() {
        return opcode;
    }

    /**
     * The command's arguments.
     *
     * @return The command's arguments.
     */
    public byte[] getArguments() {
        return arguments;
    }
}
