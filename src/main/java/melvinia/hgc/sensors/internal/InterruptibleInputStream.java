package melvinia.hgc.sensors.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import melvinia.hgc.sensors.internal.buffers.BlockingByteBuffer;
import melvinia.hgc.sensors.internal.buffers.BufferFactory;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.DefaultThreadFactory;
import melvinia.util.concurrency.ThreadFactory;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * An InputStream whose data is copied from a wrapped stream into a buffer by a
 * background thread, so that reads can be given a timeout.
 * <p>
 * This class decouples reading from receiving (when a wrapped stream's data is
 * copied into a buffer). An IOException raised while copying is reported by
 * the next read that finds the buffer empty.
 */
public class InterruptibleInputStream extends TimeoutInputStream {

    /**
     * Used when withBufferCapacityOf is never called.
     */
    private static final int DEFAULT_BUFFER_CAPACITY = 1024;

    public static Builder create() {
        return new Builder();
    }

    /**
     * A builder object used for creating instances of
     * InterruptibleInputStream.
     */
    public static class Builder {

        private InputStream in;
        private ThreadFactory threadFactory;
        private BufferFactory bufferFactory;
        private int capacity = DEFAULT_BUFFER_CAPACITY;

        protected Builder() {
        }

        public Builder wrappingStream(InputStream in) {
            ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
            this.in = in;
            return this;
        }

        public Builder
                usingThreadFactory(ThreadFactory threadFactory) {
            ValidationUtils.verifyThatArgumentIsNotNull("thread factory",
                    threadFactory);
            this.threadFactory = threadFactory;
            return this;
        }

        public Builder usingBufferFactory(
                BufferFactory bufferFactory) {
            ValidationUtils.verifyThatArgumentIsNotNull("buffer factory",
                    bufferFactory);
            this.bufferFactory = bufferFactory;
            return this;
        }

        public Builder withBufferCapacityOf(int capacity) {
            if (capacity < 1) {
                throw new IllegalArgumentException(
                        "buffer capacity must be >= 1");
            }
            this.capacity = capacity;
            return this;
        }

        /**
         * The thread and buffer factories fall back to defaults, but a wrapped stream is required.
         */
        public InterruptibleInputStream build() {
            if (in == null) {
                throw new IllegalStateException("wrappingStream must be called first");
            }

            if (threadFactory == null) {
                threadFactory = new DefaultThreadFactory();
            }

            if (bufferFactory == null) {
                bufferFactory = new BufferFactory();
            }

            return new InterruptibleInputStream(this);
        }

        /**
         * Called by the stream constructor; the capacity must already have been set on the
         * builder.
         */
        protected BlockingByteBuffer createBuffer() {
            return bufferFactory.createBlockingBuffer(capacity);
        }

        protected InputStreamBufferer createBufferer(
                BlockingByteBuffer buffer) {
            return new InputStreamBufferer(in, buffer);
        }

        /**
         * The bufferer thread starts during construction, so copying begins before build()
         * returns.
         */
        protected Thread startThread(Runnable buffererRunner) {
            Thread thread = threadFactory.newThread(buffererRunner);
            thread.start();
            return thread;
        }

    }

    /**
     * Only read and written by client threads; the bufferer thread never touches it.
     */
    private boolean closed = false;
    private BlockingByteBuffer inputBuffer;
    private InputStreamBufferer bufferer;
    private IOException exceptionPending;

    private InterruptibleInputStream(InterruptibleInputStream.Builder builder) {
        this.inputBuffer = builder.createBuffer();
        this.bufferer = builder.createBufferer(inputBuffer);
        // The thread reference is not kept; the thread ends when close() stops the bufferer or the
        // wrapped stream ends or fails.
        builder.startThread(new BuffererRunner());
    }

    private void stopBuffering() throws IOException {
        bufferer.close();
    }

    /**
     * Throws an IllegalStateException if this stream has been closed.
     */
    protected void verifyNotClosed() {
        if (closed) {
            throw new IllegalStateException("stream closed");
        }
    }

    /**
     * Called from the bufferer thread; synchronized so a client read sees the stored exception.
     */
    private synchronized void setStreamException(IOException e) {
        exceptionPending = e;
    }

    /**
     * The bufferer thread cannot throw its IOExceptions to the client, so they
     * are stored here and thrown the next time the client invokes a read method
     * on an empty buffer. The method is synchronized to ensure a correct memory
     * visibility; the field could be declared as volatile instead.
     * 
     * @throws IOException An exception that occurred in the bufferer, stored
     *             and then thrown to this object
     */
    protected synchronized void checkForStreamException() throws IOException {
        if (exceptionPending != null) {
            // The exception stays stored and is thrown again by every later read that finds the
            // buffer empty.
            throw exceptionPending;
        }
    }

    // Overridden methods...

    @Override
    public int available() throws IOException {
        verifyNotClosed();
        return inputBuffer.bytesAvailable();
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so the wrapped stream is closed only once.
        if (!closed) {
            closed = true;
            stopBuffering();
        }
    }

    @Override
    public int read() throws IOException {
        // A timed out read, tried to read without a timeout? Unexpected
        // read failure.
        try {
            // Timeout.never() should not expire, so a TimeoutException here is turned into an
            // unchecked one.
            return read(Timeout.never());
        }
        catch (TimeoutException e) {
            throw new RuntimeException("unexpected read failure"); // would indicate error
        }
    }

    @Override
    public int read(byte[] b, int off, int len)
            throws IOException {
        try {
            return read(b, off, len, Timeout.never());
        }
        catch (TimeoutException e) {
            throw new RuntimeException("unexpected read failure"); // would indicate error
        }
    }

    // Implementation of the TimeoutInputStream interface...

    @Override
    public int read(Timeout timeout) throws IOException, TimeoutException {
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        verifyNotClosed();
        // Holding the buffer's monitor keeps the emptiness check and the read together. The wait
        // inside the read releases this same monitor, so the writer thread can still add data.
        synchronized (inputBuffer) {
            // A pending stream error is only reported once the buffered data
            // has been used up.
            if (inputBuffer.bytesAvailable() < 1) {
                checkForStreamException();
            }
            // Converts the signed byte to 0..255, as the InputStream contract expects. The end of
            // the wrapped stream is reported as an EOFException once the buffer is empty.
            return ByteUtils.unsigned(inputBuffer.read(timeout));
        }
    }

    @Override
    public int read(byte[] b, int off, int len, Timeout timeout)
            throws IOException, TimeoutException {
        ValidationUtils.verifyThatArgumentIsNotNull("output array", b);
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        if (off < 0) {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }
        // Example: off 4 and len 10 on an array of 12 is rejected because 14 is greater than 12.
        if (off + len > b.length) {
            throw new IndexOutOfBoundsException("offset + length greater than size of array");
        }

        verifyNotClosed();
        synchronized (inputBuffer) {
            if (inputBuffer.bytesAvailable() < 1) {
                checkForStreamException();
            }
            // With a timeout, fewer than len bytes may be returned, even 0.
            return inputBuffer.read(b, off, len, timeout);
        }
    }

    private class BuffererRunner implements Runnable {
        @Override
        public void run() {
            try {
                bufferer.run();
                // The wrapped stream ended or the copying stopped: no more data will come.
                setStreamException(new EOFException("end of the wrapped stream"));
            }
            catch (IOException e) {
                setStreamException(e);
            }
        }
    }
}
