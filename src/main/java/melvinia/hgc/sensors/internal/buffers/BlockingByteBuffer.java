package melvinia.hgc.sensors.internal.buffers;

import java.io.InterruptedIOException;

import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * A thread-safe byte buffer whose reads wait for data up to a timeout and whose
 * writes wait for free space.
 * 
 * This class can be used as a common abstraction for producer-consumer
 * relationships. Any implementation of ByteBuffer can be wrapped.
 * 
 * This class is entirely thread-safe.
 */
public class BlockingByteBuffer {

    private ByteBuffer buffer;

    /**
     * Constructs a new BlockingByteBuffer wrapping the given ByteBuffer.
     */
    BlockingByteBuffer(ByteBuffer buffer) {
        ValidationUtils.verifyThatArgumentIsNotNull("buffer", buffer);
        this.buffer = buffer;
    }

    /*
     * Creates an InterruptedIOException recording how many bytes were
     * transferred before the interruption.
     */
    private static InterruptedIOException createInterruptedIOException(
            int bytesSoFar) {
        InterruptedIOException x = new InterruptedIOException();
        x.bytesTransferred = bytesSoFar;
        return x;
    }

    /**
     * Caller must hold this object's monitor. The loop recovers from spurious wakeups and from
     * notifications that went to another reader.
     */
    private void waitForData(Timeout timeout)
            throws TimeoutException, InterruptedException {
        while (buffer.bytesAvailable() == 0) {
            // If there is no timeout... then this will end up being a call to
            // wait(0); the call to the timeout method will throw an exception
            // if a timeout expires. Otherwise we'll loop back around an extra
            // time if necessary.
            this.wait(timeout.toWait());
        }
    }

    private void waitForSpace() throws InterruptedException {
        // Has no timeout; a writer waits until a reader frees space or the thread is interrupted.
        while (buffer.spaceAvailable() < 1) {
            this.wait();
        }
    }

    private void notifyWaitersOfBufferChange() {
        // notifyAll is needed because readers and writers wait on the same monitor; a single
        // notify could wake the wrong side.
        this.notifyAll();
    }

    /**
     * Checks how many bytes are currently available in this buffer.
     * 
     * @see ByteBuffer#bytesAvailable()
     */
    public synchronized int bytesAvailable() {
        return buffer.bytesAvailable();
    }

    /**
     * Read one byte from the buffer, waiting up to the timeout specified for a
     * byte to be written.
     * 
     * @param timeout the maximum amount of time to wait for a byte to be
     *            written into the buffer
     * @throws InterruptedIOException If {@link Thread#interrupt()} is invoked
     *             on the read-waiting thread
     * @throws TimeoutException If a timeout occurs while waiting to read
     */
    public synchronized byte read(Timeout timeout)
            throws TimeoutException, InterruptedIOException {
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);
        try {
            waitForData(timeout);
        }
        catch (InterruptedException e) {
            throw createInterruptedIOException(0);
        }
        byte c = buffer.read();
        notifyWaitersOfBufferChange();
        return c;
    }

    /**
     * Reads up to <b>len</b> bytes into b beginning at off, waiting for data
     * until the timeout expires.
     * 
     * @return the number of bytes read; less than len only if the timeout
     *         expired
     * @throws InterruptedIOException If {@link Thread#interrupt()} is invoked
     *             on the read-waiting thread
     */
    public synchronized int read(byte[] b, int off, int len, Timeout timeout)
            throws InterruptedIOException {
        ValidationUtils.verifyThatArgumentIsNotNull("output array", b);
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        if (off < 0) {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }
        if (off + len > b.length) {
            throw new IndexOutOfBoundsException("offset + length greater than size of array");
        }

        int bytesLeftToRead = len;
        while (bytesLeftToRead > 0) {
            try {
                waitForData(timeout);
                // Takes only what is present, so reading goes on in steps as the writer adds
                // bytes.
                int readLen = Math.min(bytesLeftToRead,
                        buffer.bytesAvailable());
                buffer.read(b, off, readLen);
                notifyWaitersOfBufferChange();
                bytesLeftToRead -= readLen;
                off += readLen;
            }
            catch (InterruptedException e) {
                // bytesTransferred records how many bytes were already copied into b before the
                // interrupt.
                throw createInterruptedIOException(len - bytesLeftToRead);
            }
            catch (TimeoutException x) {

                // A timeout ends the read early; return what was read so far
                break;
            }
        }

        return len - bytesLeftToRead;
    }

    /**
     * Write one byte to the buffer, waiting as long as necessary until it can
     * be added
     * 
     * @param b the byte to write
     * @throws InterruptedIOException If {@link Thread#interrupt()} is invoked
     *             on the writing thread
     */
    public synchronized void write(byte b) throws InterruptedIOException {
        try {
            waitForSpace();
            buffer.write(b);
            notifyWaitersOfBufferChange();
        }
        catch (InterruptedException e) {
            throw createInterruptedIOException(0);
        }
    }

    /**
     * Writes <b>len</b> bytes from b beginning at off, waiting as long as
     * necessary for space to become available.
     * 
     * @throws InterruptedIOException If {@link Thread#interrupt()} is invoked
     *             on the writing thread
     */
    public synchronized void write(byte[] b, int off, int len)
            throws InterruptedIOException {
        ValidationUtils.verifyThatArgumentIsNotNull("output array", b);

        if (off < 0) {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }
        if (off + len > b.length) {
            throw new IndexOutOfBoundsException("offset + length greater than size of array");
        }
        int bytesLeftToWrite = len;

        while (bytesLeftToWrite > 0) {
            try {
                waitForSpace();
                // Example: with 300 bytes to write and 100 free, 100 are written and the loop
                // waits for the rest.
                int writeLen = Math.min(bytesLeftToWrite,
                        buffer.spaceAvailable());
                buffer.write(b, off, writeLen);
                notifyWaitersOfBufferChange();
                bytesLeftToWrite -= writeLen;
                off += writeLen;
            }
            catch (InterruptedException e) {
                // Bytes written before the interrupt stay in the buffer; the count says how many.
                throw createInterruptedIOException(len - bytesLeftToWrite);
            }
        }
    }

}
