package melvinia.hgc.sensors.readers.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

public final class TimedInputHelper
{

    private TimedInputHelper()
    {
        // Prevent instantiation
    }

    /**
     * Polls available() every 10 ms at most, never sleeping past the time left, until a byte is
     * ready or the timeout ends.
     */
    private static void waitForData(InputStream in, Timeout timeout) throws TimeoutException, InterruptedException,
            IOException

    {
        while (!timeout.hasExpired())
        {
            final int available = in.available();
            if (available >= 1)
            {
                return;
            }
            Thread.sleep(Math.min(10, timeLeft(timeout)));
        }
        throw new TimeoutException();
    }

    private static long timeLeft(Timeout timeout) throws TimeoutException

    {
        final long millis = timeout.toWait();
        // A zero wait is mapped to the largest value so the sleep is bounded only by the 10 ms
        // cap.
        return millis == 0 ? Long.MAX_VALUE : millis;
    }

    private static InterruptedIOException createInterruptedIOException(int bytes)
    {
        InterruptedIOException ex = new InterruptedIOException();
        ex.bytesTransferred = bytes;
        return ex;
    }

    /**
     * Reads bytes from the specified {@code InputStream}.
     * 
     * @param in the {@code InputStream} to read from.
     * @param timeout the time to wait for data to become available.
     * @return the data read as an <code>int</code> in the range <code>0</code> to <code>255</code>. If no byte is
     *         available because the end of the stream has been reached, the value <code>-1</code> is returned.
     * @throws IOException if an I/O error occurs while reading from the stream.
     * @throws TimeoutException if <code>timeout</code> has expired and no data has become available.
     * @throws IllegalArgumentException if <code>in</code> or <code>timeout</code> is <code>null</code>
     */
    public static int read(InputStream in, Timeout timeout) throws IOException,
            TimeoutException
    {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        try
        {
            waitForData(in, timeout);
        }
        catch (InterruptedException ex)
        {
            // Interruption is reported as an IOException; nothing was read, so bytesTransferred is
            // 0.
            throw createInterruptedIOException(0);
        }
        return in.read();
    }

    /**
     * Reads bytes from the specified {@code InputStream}.
     * 
     * @param in the {@code InputStream} to read from.
     * @param out the byte array where the data will be stored.
     * @param offset the start offset of the data to be read.
     * @param length the number of bytes to be read from the input stream.
     * @param timeout the time to wait for data to become available.
     * @return the number of bytes transferred from the {@code InputStream} to {@code out}. This number can be less than
     *         or equal to {@code length}. If {@code timeout} expires the number of bytes read so far is returned.
     * @throws IOException if an I/O error occurs while reading from the stream.
     * @throws IllegalArgumentException if {@code in}, {@code out} or {@code timeout} is {@code null}
     * @throws IndexOutOfBoundsException if {@code offset} or {@code length} is negative or {@code offset + length} is
     *             greater than {@code out.length}.
     */
    public static int read(InputStream in, byte[] out, int offset, int length, Timeout timeout)

            throws IOException
    {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output array", out);
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        if (offset < 0)
        {
            throw new IndexOutOfBoundsException("offset cannot be negative");
        }
        if (length < 0)
        {
            throw new IndexOutOfBoundsException("length cannot be negative");
        }
        if (offset + length > out.length)
        {
            throw new IndexOutOfBoundsException("offset + length greater than size of array");
        }

        if (length == 0)
        {
            return 0;
        }

        int remaining = length;
        while (remaining > 0)
        {
            try
            {
                waitForData(in, timeout);
                // Asks only for bytes already available so the read returns at once instead of
                // blocking.
                int toRead = Math.min(remaining, in.available());
                int count = in.read(out, offset, toRead);
                if (count < 0)
                {
                    break;
                }
                remaining -= count;
                offset += count;
            }
            catch (InterruptedException ex)
            {
                // bytesTransferred holds the bytes already stored in out before the interrupt.
                throw createInterruptedIOException(length - remaining);
            }
            catch (TimeoutException ex)
            {
                // A timeout ends the loop quietly; the partial count returned tells the caller.
                break;
            }
        }
        return length - remaining;
    }
}
