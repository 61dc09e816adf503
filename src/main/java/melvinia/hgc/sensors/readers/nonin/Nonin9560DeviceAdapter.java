package melvinia.hgc.sensors.readers.nonin;

import java.io.IOException;

import melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder;
import melvinia.hgc.sensors.readers.nonin.internal.NoninDataFormat8Decoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * Provide a high level interface between code that wants to use the
 * capabilities of a Nonin 9560 device and a an adapter for the physical
 * device.
 */
public class Nonin9560DeviceAdapter {
    /** Adapts the calls to the device as if it was a Nonin 9560. */
    private Nonin9560LinkLayerAdapter link;
    /** Creates low level commands serviced by the Nonin 9560. */
    private Nonin9560CommandFactory commands;
    /** Decodes data received from the Nonin 9560 device. */
    private NoninDataDecoder dataDecoder;

    /**
     * Create a new <tt>Nonin9560DeviceAdapter</tt> that uses the specified link
     * adapter and command factory.
     *
     * @param link An adapter for the physical device.
     * @param commands A factory for creating action packets appropriate for
     * the device.
     *
     * @throws IllegalArgumentException If <tt>link</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException If <tt>commands</tt> is <tt>null</tt>.
     */
    public Nonin9560DeviceAdapter(Nonin9560LinkLayerAdapter link, Nonin9560CommandFactory commands) {
        ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", link);
        ValidationUtils.verifyThatArgumentIsNotNull("command factory", commands);

        this.link = link;
        this.commands = commands;
        // The decoder is fixed to data format 8. It only matches readings if the device has been
        // set to REALTIME_SNAPSHOT, which Nonin9560Processor does before reading.
        this.dataDecoder = new NoninDataFormat8Decoder();
    }

    /**
     * Set the type of data that is sent by the pulse oximeter.
     *
     * @param dataFormat The format to use.
     *
     * @throws CommandNotAcknowledgedException If the request is not
     * acknowledged.
     * @throws IllegalArgumentException If <tt>dataFormat</tt> is
     * <tt>null</tt>.
     */
    public void setDataFormat(Nonin9560DataFormat dataFormat) throws IOException, InterruptedException {
        ValidationUtils.verifyThatArgumentIsNotNull("data format", dataFormat);

        final int MAX_ATTEMPTS = 4;

        for (int i = MAX_ATTEMPTS - 1; i >= 0; --i) {
            // Stale bytes are discarded first so that the byte read after sending is the device's
            // reply to this command.
            link.flushInput();

            link.send(commands.setDataFormat(dataFormat));

            if (link.commandAcknowledged()) {
                return;
            }

        }

        // This is reached only when no attempt got an ACK back.
        throw new CommandNotAcknowledgedException("setDataFormat command not acknowledged");
    }

    /**
     * Wait for and return the next reading from the pulse oximeter.
     *
     * @return The next reading from the pulse oximeter.
     *
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    public NoninOximeterReading waitForReading() throws IOException, InterruptedException {
        try {
            // This uses a 5 second default. A timeout becomes an unchecked exception, so callers
            // of this overload need not declare TimeoutException.
            return waitForReading(Timeout.create().expiresInMillis(5000L).build());
        } catch (TimeoutException e) {
            throw new RuntimeException("timeout while connected to nonin 9560", e);
        }
    }

    /**
     * Wait for and return the next reading from a pulse oximeter until such
     * time as the specified timeout occurs.
     *
     * @param timeout Specifies the timeout to wait for a reading to be produced.
     *
     * @return The next reading from the pulse oximeter.
     *
     * @throws InterruptedException If the waiting thread is interrupted.
     * @throws TimeoutException If the timeout occurs.
     */
    public NoninOximeterReading waitForReading(Timeout timeout) throws IOException, InterruptedException,
            TimeoutException {
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);

        // The same decoder instance is reused for every reading, and the link adapter resets it
        // each time.
        return link.getReading(dataDecoder, timeout);
    }
}
