/*
 * Stores bytes in a fixed array used as a ring, while a CircularBufferContentsTracker holds the
 * start index and the count, from which the end index is derived. The public methods check
 * arguments and room and throw the underflow or overflow exceptions before anything is copied, and
 * then the protected helpers move the data. A chunk stops at the array's end and the next one
 * starts at index 0, so a range is always copied in one or two chunks.
 */
package melvinia.hgc.sensors.internal.buffers;

/**
 * A ByteBuffer backed by a circular array. Not thread-safe.
 */
public class CircularByteBuffer implements ByteBuffer {

    private CircularBufferContentsTracker tracker;
    private byte[] buffer;

    CircularByteBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException(
                    "buffer capacity must be > 0 (was: " +
                            capacity + ")");
        }
        buffer = new byte[capacity];
        tracker = new CircularBufferContentsTracker(capacity);
    }

    @Override
    public int bytesAvailable() {
        return tracker.getElementsAvailable();
    }

    @Override
    public int spaceAvailable() {
        // The capacity is the array length, so space plus stored bytes always equals it.
        return buffer.length - bytesAvailable();
    }

    @Override
    public byte read() {
        if (bytesAvailable() < 1) {
            throw new BufferUnderflowException();
        }
        return readByte();
    }

    @Override
    public void read(byte buffer[], int write_offset, int len) {
        if (buffer == null) {
            throw new NullPointerException("buffer canot be null");
        }
        if (write_offset < 0) {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }

        if (write_offset + len > buffer.length) {
            throw new IndexOutOfBoundsException(
                    "offset + length greater than size of array");
        }

        // Checked before any copy, so a failed read leaves the contents unchanged.
        if (bytesAvailable() < len) {
            throw new BufferUnderflowException();
        }

        // Example: capacity 8, start 6, 4 bytes at indices 6, 7, 0, 1; reading 3 copies 2 bytes
        // from 6–7, the start wraps to 0, then 1 byte from index 0, leaving start 1 and count 1.
        while (len > 0) {
            int bytesRead = readChunk(buffer, write_offset, len);
            len -= bytesRead;
            write_offset += bytesRead;

        }
    }

    @Override
    public void write(byte b) {
        if (spaceAvailable() < 1) {
            throw new BufferOverflowException();
        }
        writeByte(b);
    }

    @Override
    public void write(byte[] b, int start_offset, int len) {
        if (b == null) {
            throw new NullPointerException("buffer canot be null");
        }
        if (start_offset < 0) {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }

        if (start_offset + len > b.length) {
            throw new IndexOutOfBoundsException(
                    "offset + length greater than size of array");
        }
        if (spaceAvailable() < len) {
            throw new BufferOverflowException();
        }

        // Example: capacity 8, start 3, count 2, so end 5; writing 5 bytes fills 5–7, the end
        // wraps to 0, then 2 bytes go to 0–1.
        while (len > 0) {
            int bytesWritten = writeChunk(b, start_offset, len);
            len -= bytesWritten;
            start_offset += bytesWritten;
        }
    }

    /**
     * The single-byte helpers assume the caller has already checked room or data.
     */
    protected void writeByte(byte b) {
        buffer[tracker.getEndPosition()] = b;
        tracker.advanceEndPosition(1);
    }

    protected int writeChunk(byte b[], int offset, int len) {
        int writePos = tracker.getEndPosition();
        // copy either len items into the buffer (if there is just enough space)
        // or, if not, then fill in the rest of the buffer array.
        int copyLen = Math.min(len, buffer.length - writePos);
        System.arraycopy(b, offset, buffer, writePos, copyLen);
        tracker.advanceEndPosition(copyLen);
        return copyLen;
    }

    protected byte readByte() {
        byte b = buffer[tracker.getStartPosition()];
        // Reading the last stored byte makes the tracker reset the start to 0.
        tracker.advanceStartPosition(1);
        return b;
    }

    protected int readChunk(byte buffer[], int write_offset, int len) {
        int readPos = tracker.getStartPosition();
        int copyLen = Math.min(len, this.buffer.length - readPos);
        System.arraycopy(this.buffer, readPos, buffer, write_offset, copyLen);
        tracker.advanceStartPosition(copyLen);

        return copyLen;
    }
}
