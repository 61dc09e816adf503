package melvinia.hgc.sensors.readers.util;

import java.io.IOException;
import java.io.InputStream;

import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * Adds timed reads; the plain InputStream reads stay inherited.
 */
public abstract class TimeoutInputStream extends InputStream
{

    /**
     * Reads a single byte from this stream and returns it as an integer. Blocks until data is available.
     * 
     * @param timeout timeout for receiving data.
     * @return byte from the stream or {@code -1} end of file was reached.
     * @throws IOException if an I/O error occurs
     * @throws TimeoutException if timed out waiting for data
     */
    public abstract int read(Timeout timeout) throws IOException, TimeoutException;

    /**
     * Reads up to {@code buffer.length} bytes from this stream and stores them in {@code buffer}. Blocks until data is
     * available.
     * 
     * @param buffer the buffer to read data into.
     * @param timeout timeout for receiving data.
     * @return the number of bytes read or {@code -1} if end of file was reached.
     * @throws IOException if an I/O error occurs
     * @throws TimeoutException if timed out waiting for data
     */
    public int read(byte[] buffer, Timeout timeout) throws IOException, TimeoutException
    {
        return read(buffer, 0, buffer.length, timeout);
    }

    /**
     * Reads up to {@code byteCount} bytes from this stream and stores them in {@code buffer} starting at {@code
     * byteOffset}. Blocks until data is available, and returns {@code -1} if the end of the stream is reached.
     * 
     * @param buffer the buffer to read data into.
     * @param byteOffset the index in {@code buffer} to store the read data.
     * @param byteCount the maximum number of bytes to store in {@code buffer}.
     * @param timeout timeout for receiving data.
     * @return the number of bytes read or {@code -1} if end of file was reached.
     * @throws IOException if an I/O error occurs
     * @throws TimeoutException if timed out waiting for data
     */
    public abstract int read(byte[] buffer, int byteOffset, int byteCount, Timeout timeout) throws IOException,
            TimeoutException;

}
