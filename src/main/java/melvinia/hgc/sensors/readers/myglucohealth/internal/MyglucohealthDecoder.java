package melvinia.hgc.sensors.readers.myglucohealth.internal;

/**
 * Decodes a device byte stream one byte at a time and reports when a whole packet has arrived.
 */
public class MyglucohealthDecoder {
    /**
     * Process a byte.
     *
     * @param data The next byte in the data stream.
     *
     * @return true if a complete packet has been received.
     */
    public boolean processByte(byte data) {
        // TODO Implement method.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
