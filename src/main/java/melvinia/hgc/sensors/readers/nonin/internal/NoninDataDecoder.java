package melvinia.hgc.sensors.readers.nonin.internal;

import melvinia.hgc.sensors.readers.nonin.NoninOximeterReading;

/**
 * Interface for classes that decode data in specific Nonin data formats
 * from bytes received from a Nonin blood oxygen sensor.
 * 
 * <p>Once the implementation has decoded a complete packet of Nonin data
 * it may create a new reading based on the data and save it for a later
 * access to the reading.</p>
 * 
 * <p>The decoder will also be responsible for detecting when a potential
 * data packet is corrupt and cannot be interpreted as a valid packet.
 * If the decoder encounters such a case, it should restart the decoding
 * process as soon as possible in such a way that it will be able to continue
 * decoding valid packets that may be received later in the input stream.</p>
 */
public interface NoninDataDecoder {

	/**
	 * Reset the decoder to start decoding a new data packet.
	 */
	void reset();

	/**
	 * Parse the given byte read from the input stream connected to the Nonin
	 * device and use the byte to extend the currently decoded packet.
	 * 
	 * @param data the next packet data byte received from the Nonin device.
	 */
	void processByte(byte data);

	
	/**
	 * Indicate whether the decoder has data for a complete reading available.
	 * @return {@code true} iff the decoder has sufficient data for a reading.
	 */
	boolean hasReading();
	
	/**
	 * If a decoded reading is available return the reading for processing.
	 * The next call to {@link #hasReading()} will return {@code false}.
	 * 
	 * @return a full reading as decoded from the data received from the Nonin device.
	 */
	NoninOximeterReading getReading();

}
