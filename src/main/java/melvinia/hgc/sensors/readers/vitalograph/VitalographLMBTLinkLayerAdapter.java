/*
 * Writes framed commands to the output stream and reads the response byte by byte into a decoder
 * supplied by the caller, stopping once the decoder reports data. One timeout object governs every
 * byte read. An interrupted read surfaces as InterruptedException rather than as an I/O error.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.hgc.sensors.readers.vitalograph.internal.VitalographDataDecoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

public class VitalographLMBTLinkLayerAdapter {
    
    private static final Timeout.Builder ACKNOWLEDGEMENT_TIMEOUT = Timeout.create().expiresInMillis(5000L);

    private TimeoutInputStream in;
    
    private OutputStream out;
    
    public VitalographLMBTLinkLayerAdapter(TimeoutInputStream in, OutputStream out) {
        
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);
        
        this.in = in;
        this.out = out;
    }
    
    public void send(VitalographLMBTCommand cmd) throws IOException {
        
        out.write(cmd.getMessage());
        // Flushing pushes the whole frame out at once instead of leaving it buffered.
        out.flush();
        
    }
    
    public void getResponse(VitalographDataDecoder dataDecoder, Timeout timeout, boolean debugMode, boolean printStackTrace) throws IOException, InterruptedException, TimeoutException {
        
        try {
            
            int readingByte;
    
            // Resetting first means data left from an earlier response cannot end the loop before
            // any new byte is read.
            dataDecoder.reset();
            while (!dataDecoder.hasData()) {
                
                // read a byte and process it
                readingByte = in.read(timeout);
                dataDecoder.processByte(ByteUtils.toByte(readingByte), debugMode, printStackTrace);
            }
        } catch (InterruptedIOException e) {
            // Converted so that callers handle interruption through the checked
            // InterruptedException path; only the message is carried over.
            throw new InterruptedException(e.getMessage());
        }
        
    }

}
