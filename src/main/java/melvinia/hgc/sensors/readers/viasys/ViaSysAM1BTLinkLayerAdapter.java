/*
 * Byte-level transport for the device. send writes a command's frame and flushes it. getResponse
 * reads one byte at a time with a timeout and passes each byte to the decoder until processByte
 * returns something other than KEEP_READING. An interrupted read arrives as InterruptedIOException
 * and is turned back into InterruptedException.
 */
package melvinia.hgc.sensors.readers.viasys;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysDataDecoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViaSysAM1BTLinkLayerAdapter
{
    private static final Logger log = LoggerFactory.getLogger(ViaSysAM1BTLinkLayerAdapter.class);
    private static final Timeout.Builder ACKNOWLEDGEMENT_TIMEOUT = Timeout.create().expiresInMillis(5000);
    
    private TimeoutInputStream in;
    private OutputStream out;
    
    public ViaSysAM1BTLinkLayerAdapter(TimeoutInputStream in, OutputStream out)
    {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);
                
        this.in = in;
        this.out = out;
    }

    public void send(ViaSysAM1BTCommand cmd) throws IOException
    {
        // The log shows the frame as text decoded with the default charset, including its trailing
        // CR; getCommandData builds the frame again for the write.
        log.info("Sending Command: " + cmd.getCommandData().toString());
        out.write(cmd.getCommandData().toByteArray());
        out.flush();
    }

    /**
     * Feeds received bytes to the decoder until it reports that reading is done.
     *
     * @throws IOException if an IO error occurs
     * @throws TimeoutException if timed out waiting for data
     */
    public void getResponse(ViaSysDataDecoder response, Timeout timeout) throws IOException, InterruptedException,
            TimeoutException
    {
        try
        {
            // The same Timeout object is passed for every byte; an end-of-stream -1 goes through
            // toByte as 0xFF and reaches the decoder like any other byte.
            while (response.processByte(ByteUtils.toByte(in.read(timeout))) == ViaSysAM1BTConstants.KEEP_READING)
            {
            }
        }
        catch (InterruptedIOException e)
        {
            // Only the message is carried over, because InterruptedException has no cause
            // constructor; this matches the declared throws.
            throw new InterruptedException(e.getMessage());
        }
    }
}
