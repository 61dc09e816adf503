package melvinia.hgc.sensors.internal.buffers;

/**
 * This exception is <b>not</b> thrown by the BlockingByteBuffer class.
 */
public class BufferUnderflowException extends RuntimeException {

    /**
     * Thrown by CircularByteBuffer when a read asks for more than is stored.
     */
    private static final long serialVersionUID = 5954081684281657094L;
}
