/*
 * Creates buffers backed by a circular array; the blocking form wraps one of the requested
 * capacity.
 */
package melvinia.hgc.sensors.internal.buffers;

public class BufferFactory {

    public ByteBuffer createBuffer(int capacity) {
        return new CircularByteBuffer(capacity);
    }

    public BlockingByteBuffer createBlockingBuffer(int capacity) {
        return new BlockingByteBuffer(createBuffer(capacity));
    }
}
