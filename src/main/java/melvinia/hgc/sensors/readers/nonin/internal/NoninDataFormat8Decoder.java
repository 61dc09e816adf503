package melvinia.hgc.sensors.readers.nonin.internal;

import melvinia.hgc.sensors.readers.nonin.NoninOximeterReading;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimestampFactory;
import melvinia.util.ValidationUtils;

/**
 * Class for decoding data with Nonin's device specific Format 8.
 * 
 * The class works as a simple state-machine where it traverses through the
 * following states in the following order:
 * 
 * <ol>
 *  <li>{@link DecoderState#WAITING_FOR_SYNC}</li>
 *  <li>{@link DecoderState#DATA_PACKET_CAPTURE}</li>
 *  <li>Full data packet received: the reading is cached, {@link #hasReading()}
 *  returns {@code true} and the decoder restarts at the first step</li>
 * </ol>
 * 
 * <p>A cached reading is collected through {@link #getReading()}.</p>
 * 
 * <p>The two main states {@link DecoderState#WAITING_FOR_SYNC} and
 * {@link DecoderState#DATA_PACKET_CAPTURE} are achieved by simply
 * verifying whether the last received byte had its sync flag set or not.</p>
 */
public class NoninDataFormat8Decoder implements NoninDataDecoder {

	protected static class DecoderState {
		public static final DecoderState WAITING_FOR_SYNC = new DecoderState("waiting for start of data packet");
		public static final DecoderState DATA_PACKET_CAPTURE = new DecoderState("capturing potential data packet");
		
		private String description;
		private DecoderState(String description) {
			this.description = description;
		}
		public String toString() {
			return description;
		}
	}

	/*
	 * Only one received reading is cached (which then needs to be collected
	 * while data packets are still being received from the Nonin device),
	 * and only the latest received data packet is stored for as long as
	 * is needed to extract the information and make it available as a
	 * full reading.
	 */
	private static final int DATA_PACKET_LENGTH = 4;

	// we don't want to specify this on each call,
	// the constructor specifies which timestamp factory in
	// use so that the implementation may be changed later
	private final TimestampFactory timestampFactory;
	
	// stores the bytes of the current potential data packet, the byte at
	// index 0 being the oldest recorded, index 3 the newest
	private final byte[] packetData;
	
	// the current saved reading, null if no reading is available
	private NoninOximeterReading lastReading;

	// current state of the decoder and number of bytes
	// of the current data packet received so far
	private DecoderState decoderState;
	private int packetBytesReceived;

	/**
	 * Initiate a new {@code NoninDataFormat8Decoder}, ready to start
	 * recording data from a protocol stream from the Nonin device.
	 * The timestamp used for created readings will be based on the
	 * information available when the complete reading has been received.
	 * 
	 * @see TimestampFactory#DEFAULT
	 */
	public NoninDataFormat8Decoder() {
		this(TimestampFactory.DEFAULT);
	}

	/**
	 * Initiate a new {@code NoninDataFormat8Decoder}, ready to start
	 * recording data from a protocol stream from the Nonin device.
	 * The timestamp used for created readings will be determined by
	 * the provided {@link TimestampFactory} instance, all through its
	 * {@link TimestampFactory#getTime() getTime()} method.
	 * 
	 * @param timestampFactory for getting initial access to timestamps to use
	 * for all readings created by the decoder.
	 */
	public NoninDataFormat8Decoder(TimestampFactory timestampFactory) {
		ValidationUtils.verifyThatArgumentIsNotNull("timestamp factory", timestampFactory);
		this.timestampFactory = timestampFactory;
		packetData = new byte[DATA_PACKET_LENGTH];
		decoderState = DecoderState.WAITING_FOR_SYNC; // set default state
		// The count stays at -1 until a sync byte sets it to 0. Bytes are only stored in the
		// capture state, so the -1 is never used as an array index.
		packetBytesReceived = -1;
		lastReading = null; // no reading has yet been received from the device
	}

	protected DecoderState getState() {
		return decoderState;
	}
	
	// reset data decoder to listen for next data sync after having read all
	// other packet data
	
	/* (non-Javadoc)
	 * @see melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder#reset()
	 */
	public void reset() {
		// Only the state is cleared. The byte count is set again by the next sync byte.
		decoderState = DecoderState.WAITING_FOR_SYNC;
	}

	/* (non-Javadoc)
	 * @see melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder#processByte(byte)
	 */
	public void processByte(byte inputByte) {
		// A sync byte always starts a new packet, even in the middle of one. A partial packet is
		// dropped this way without any error.
		if (hasSyncFlag(inputByte)) {
			// start gathering data for a new data packet
			startNewDataPacket();
			appendByte(inputByte);
		} else if (getState() == DecoderState.DATA_PACKET_CAPTURE) {
			// continue storing data packet
			appendByte(inputByte);
			// The first byte of a packet has the sync bit and the remaining three do not. A sync
			// byte arriving early restarts the packet, so the count can never exceed the array
			// size.
			if (packetBytesReceived == DATA_PACKET_LENGTH) {
				// full data packet received, make it available
				saveReading();
				// reset decoder and continue listening for sync byte
				reset();
			}
		}
	}

	// start tracking a new potential data packet
	private void startNewDataPacket() {
		packetBytesReceived = 0;
		decoderState = DecoderState.DATA_PACKET_CAPTURE;
	}

	// store the last byte received and currently
	// building up the potential data packet
	private void appendByte(byte inputByte) {
		packetData[packetBytesReceived] = inputByte;
		packetBytesReceived++;
	}

	// convert data packet to a cached reading
	private void saveReading() {
		// The pulse rate is 9 bits: bits 0-1 of byte 0 sit above the low 7 bits of byte 1. For
		// example, byte 0 = 0x81 and byte 1 = 0x05 give 128 + 5 = 133.
		final int pulseRate =
				((ByteUtils.unsigned(packetData[0]) & 0x03) << 7) |
				(ByteUtils.unsigned(packetData[1]) & 0x7F);
		final int spO2 = ByteUtils.unsigned(packetData[2]) & 0x7F;
		// Format 8 status bits 0, 3 and 5 are mapped to the same values Format 13 uses: 1, 256 and
		// 512.
		final int status =
				flagValue(1, packetData[3] & 0x01) |
				flagValue(256, packetData[3] & 0x08) |
				flagValue(512, packetData[3] & 0x20);
		lastReading = new NoninOximeterReading(
			timestampFactory.getTime(),
			pulseRate,
			spO2,
			status
		);
	}

	/**
	 * Indicate whether the decoder has data for a complete reading available.
	 * @return {@code true} iff the decoder has sufficient data for a reading.
	 */
	public boolean hasReading() {
		return (lastReading != null);
	}

	/**
	 * If a decoded reading is available return the reading for processing.
	 * The next call to {@link #hasReading()} will return {@code false}.
	 * 
	 * @return a full reading as decoded from the data received from the Nonin device.
	 */
	public NoninOximeterReading getReading() {
		if (!hasReading())
			throw new IllegalStateException("no reading available");
		// return reading currently available for processing:
		final NoninOximeterReading currentReading = lastReading;
		// cache does not have a reading available
		lastReading = null;
		return currentReading;
	}

	// return the specified flag if the flag field is not 0,
	// return zero otherwise
	private int flagValue(int flag, int flagField) {
		return (flagField == 0) ? 0 : flag;
	}

	// returns true if the sync flag of the specified input byte is set,
	// returns false otherwise
	private boolean hasSyncFlag(byte inputByte) {
		// the sync flag is the highest bit of the byte
		final byte flagFieldMask = (byte)0x80;
		// The mask works on the byte widened to int, so any byte with bit 7 set, that is a
		// negative byte value, counts as a sync byte.
		return (inputByte & flagFieldMask) != 0;
	}

}
