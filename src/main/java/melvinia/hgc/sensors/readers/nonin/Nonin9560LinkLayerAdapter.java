package melvinia.hgc.sensors.readers.nonin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * An adapter that uses the data stream provided by a physical device (via
 * an input and output stream) and creates an interface to the device that it
 * is interacting with. In this case an adapter to what the Nonin 9560 device
 * does when it is sending it commands and receiving data from it.
 */
public class Nonin9560LinkLayerAdapter {
    /** Maximum amount of time to wait for an acknowledgement to a command. */
    private static final Timeout.Builder ACKNOWLEDGEMENT_TIMEOUT = Timeout.create().expiresInMillis(5000L);

    /** Input (what is received from the device) for the device. */
    private TimeoutInputStream in;
    /** Output (commands sent to the device). */
    private OutputStream out;

    /**
     * Create a new <tt>Nonin9560LinkLayerAdapter</tt> that uses the specified
     * input and output streams to communicate with the device in the manner
     * expected by a Nonin 9560 pulse oximeter.
     *
     * @param in Input (from the device) stream.
     * @param out Output (to the device) stream.
     *
     * @throws IllegalArgumentException If <tt>in</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException If <tt>out</tt> is <tt>null</tt>.
     */
    public Nonin9560LinkLayerAdapter(TimeoutInputStream in, OutputStream out) {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);

        this.in = in;
        this.out = out;
    }

    /**
     * Send the specified command to the device.
     *
     * @param command The command.
     *
     * @throws IOException If an I/O error occurs.
     */
    public void send(Nonin9560Command command) throws IOException {
        byte[] arguments = command.getArguments();
        int length = arguments.length;

        // The frame is STX, opcode, length, arguments, ETX, which is 4 bytes plus the arguments.
        // For example, setting format 8 sends 02 70 02 02 08 03.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4 + length);

        byteStream.write(2); // STX
        byteStream.write(command.getOpcode());
        byteStream.write(length);
        byteStream.write(arguments);
        byteStream.write(3); // ETX

        out.write(byteStream.toByteArray());
        out.flush();
    }

    /**
     * Remove any data that is sitting in the input stream.
     *
     * @throws IOException If any I/O error occurs while flushing the input
     * stream.
     */
    public void flushInput() throws IOException {
        // This skips only what is buffered right now. Bytes that arrive after this call stay in
        // the stream.
        int bytesAvailable = in.available();
        if (bytesAvailable > 0) {
            in.skip(bytesAvailable);
        }
    }

    /**
     * Reads an acknowledgement from the input stream and returns true if the
     * acknowledgement was received before the operation times out.
     *
     * @return <tt>true</tt> if the command was acknowledged.
     *
     * @throws IOException If any I/O error occurs while waiting for an
     * acknowledgement character (ACK or NAK) to be received from the device
     * that the pulse oximeter is connected to.
     * @throws InterruptedException If the thread that is waiting for an
     * acknowledgement is interrupted.
     */
    public boolean commandAcknowledged() throws IOException, InterruptedException {
        try {
            // Only byte 6 (ACK) counts as acknowledged. NAK or any other byte returns false, just
            // like a timeout. A fresh timeout is built on each call, so every wait gets the full 5
            // seconds.
            return in.read(ACKNOWLEDGEMENT_TIMEOUT.build()) == 6; // ACK
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedIOException e) {
            // The stream's interrupt is turned into InterruptedException so callers handle it the
            // same way as a thread interrupt.
            throw new InterruptedException("thread interrupted");
        }
    }

    /**
     * Wait for and return the next reading from the pulse oximeter.
     *
     * @param decoder The decoder to use to process data received when reading
     * from the device.
     * @param timeout Specifies when this method should stop trying to obtain a
     * reading.
     *
     * @return The next reading from the pulse oximeter.
     *
     * @throws IOException If an I/O error occurs.
     * @throws InterruptedException If the calling thread is interrupted.
     * @throws TimeoutException If a reading cannot be obtained before the
     * timeout expires.
     */
    public NoninOximeterReading getReading(NoninDataDecoder decoder, Timeout timeout) throws IOException,
            InterruptedException, TimeoutException {
        try {
            // Resetting drops any partial packet left from an earlier call, so it cannot merge
            // with new bytes.
            decoder.reset();
            while (!decoder.hasReading()) {
                // One timeout is shared by all the byte reads, so it bounds the whole reading
                // rather than each byte.
                decoder.processByte(ByteUtils.toByte(in.read(timeout)));
            }
            return decoder.getReading();
        } catch (InterruptedIOException e) {
            throw new InterruptedException(e.getMessage());
        }
    }
}
