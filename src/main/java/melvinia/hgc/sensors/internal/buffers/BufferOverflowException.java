package melvinia.hgc.sensors.internal.buffers;

/**
 * This exception is <b>not</b> thrown by the BlockingByteBuffer class.
 */
public class BufferOverflowException extends RuntimeException {

    /**
     * Thrown by CircularByteBuffer when a write exceeds the free space.
     */
    private static final long serialVersionUID = -9144367522317514860L;
}
