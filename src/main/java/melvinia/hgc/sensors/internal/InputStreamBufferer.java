package melvinia.hgc.sensors.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import melvinia.hgc.sensors.internal.buffers.BlockingByteBuffer;

/**
 * This class encapsulates the buffering strategy used internally by
 * InterruptibleInputStream. When run, it copies the data available on an
 * InputStream into a BlockingByteBuffer as quickly as possible.
 */
public class InputStreamBufferer {

    /**
     * Upper bound on one bulk copy; larger available() counts are split into chunks of this size.
     */
    private static final int READ_BUF_SIZE = 1024;

    // reused by copyFromStreamToBuffer -- kept as an instance variable to
    // avoid allocating a new array on every call
    private final byte[] readBuf = new byte[READ_BUF_SIZE];

    /**
     * Volatile because close() is called from a thread other than the one running run().
     */
    private volatile boolean stopped = false;
    private final InputStream in;
    private final BlockingByteBuffer inputBuffer;

    /**
     * Creates a new InputStreamBufferer that copies data present on the
     * provided stream in into the provided buffer. Note that the provided
     * BlockingByteBuffer is used to thread-safely encapsulate a ByteBuffer, not
     * to necessarily imply that data will be read from it with any sort of
     * timeout value.
     * 
     * @param in the InputStream to read data from
     * @param inputBuffer the buffer onto which data will be copied
     */
    public InputStreamBufferer(InputStream in,
            BlockingByteBuffer inputBuffer) {
        this.in = in;
        this.inputBuffer = inputBuffer;
    }

    /**
     * Copies the data from the stream provided at object construction until the
     * underlying stream reaches EOF (e.g., InputStream.read returns -1), the
     * close method is called, or the thread is interrupted.
     * <p>
     * If the stream reaches EOF or the copying is interrupted, this method
     * returns normally. Other IOExceptions are propagated unless the bufferer
     * has been stopped.
     */
    public void run() throws IOException {
        try {
            // Each pass drains what is already available without blocking, then blocks on a
            // one-byte read so the loop does not spin while the stream is idle.
            while (!stopped) {
                copyWhileBytesAvailable();
                waitForData();
            }
        }
        catch (EOFException | InterruptedIOException ignore) {
            // Handle these two cases exactly the same; copying either
            // done or aborted --
            // nothing more to do
        }
        catch (IOException e) {
            // Swallow the exception if the stream was stopped.
            if (!stopped) {
                // Propagate the exception to calling method.
                throw e;
            }
        }
    }

    /**
     * This method stops the internal IO operation as well as closing the stream
     * that the bufferer is copying from.
     * 
     * @throws IOException if thrown by a call to the wrapped inputStream's
     *             close method
     */
    public void close() throws IOException {
        // The flag is set before closing the stream so the IOException that close may cause in a
        // blocked read is swallowed rather than propagated.
        stop();
        in.close();
    }

    // Internal Methods

    private void stop() {
        stopped = true;
    }

    /*
     * Copies bytes from the InputStream to the buffer in chunks of at most
     * READ_BUF_SIZE for as long as the stream reports bytes available. Returns
     * when no bytes are available or the bufferer has been stopped.
     */
    private void copyWhileBytesAvailable() throws IOException {
        while (!stopped) {
            int avail = in.available();
            if (avail > 0) {
                // Example: available() of 3000 gives reads of 1024, 1024, then 952, each written
                // to the buffer before the next.
                copyFromStreamToBuffer(Math.min(avail, READ_BUF_SIZE));
            }
            else {
                return;
            }
        }
    }

    private void copyFromStreamToBuffer(int maxLength) throws IOException {
        // read may return fewer bytes than requested; only the returned count is copied.
        int streamData = in.read(readBuf, 0, maxLength);
        if (streamData == -1) {
            throw new EOFException("EOF reached unexpectedly");
        }
        // Blocks until the buffer has room for all of the data
        inputBuffer.write(readBuf, 0, streamData);
    }

    private void waitForData() throws IOException {
        // Blocks on a single-byte read until more data arrives or the stream
        // ends.
        int data = in.read();
        if (data == -1) {
            // End of stream ends the loop in run() normally, with no exception recorded.
            stop();
        }
        else {
            inputBuffer.write((byte) data);
        }
    }

}
