package melvinia.hgc.sensors.readers.nonin;

import java.io.IOException;

/**
 * Exception indicating a command sent to a pulse oximeter was not
 * acknowledged.
 */
public class CommandNotAcknowledgedException extends IOException {
    /** Serialization version. */
    private static final long serialVersionUID = 1487299994845902121L;

    /**
     * Create a new <code>CommandNotAcknowledgedException</code> exception.
     */
    public CommandNotAcknowledgedException() {
        // No detail message is given, so getMessage returns null.
        super();
    }

    /**
     * Create a new <code>CommandNotAcknowledgedException</code> with the
     * specified message.
     *
     * @param message The detail message (which may be saved for later
     * retrieval by {@link #getMessage getMessage()}).
     */
    public CommandNotAcknowledgedException(String message) {
        // Being an IOException, this is caught by any caller that already handles link I/O
        // failures.
        super(message);
    }
}
