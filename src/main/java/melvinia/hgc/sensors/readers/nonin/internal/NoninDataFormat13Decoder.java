package melvinia.hgc.sensors.readers.nonin.internal;

import java.util.Calendar;

import melvinia.hgc.sensors.readers.nonin.Nonin9560DataFormat;
import melvinia.hgc.sensors.readers.nonin.NoninOximeterReading;
import melvinia.hgc.sensors.readers.util.ByteArray;
import melvinia.hgc.sensors.readers.util.ByteUtils;

/**
 * Class for decoding data with Nonin's device specific Format 13.
 * 
 * The decoding is done byte by byte by a small state machine that captures
 * the packet header, the packet body and the packet footer in turn.
 */
public class NoninDataFormat13Decoder implements NoninDataDecoder {

	/**
	 * The footer is the checksum byte followed by the end byte 0x03, checked once both bytes have
	 * arrived.
	 */
	private static final int FORMAT_13_FOOTER_SIZE = 2;
	
	/**
	 * Bytes 0-3 identify the packet as a Smartpoint packet and bytes 4-5 give the body length,
	 * high byte first.
	 */
	private static final int FORMAT_13_HEADER_SIZE = 6;

	/**
	 * Bodies shorter than this are rejected in the header, which keeps the field reads in
	 * saveReading, up to body byte 13, within the captured data.
	 */
	private static final int MIN_PACKET_SIZE = 14;
	
	/**
	 * A body length above this is treated as a false header match, so the capturer drops a byte
	 * and resyncs.
	 */
	private static final int MAX_PACKET_SIZE = 255;
	

	// header capturer is reused each time the decoder is reset,
	// we therefore need to store a reference
	private PacketHeaderCapture headerCapturer = new PacketHeaderCapture();
	
	// stores the current data packet decoder state processing incoming data
	// (initially starts as the header capturer)
	private DecoderState decoderState;
	
	// cached reading is stored here until is used
	private NoninOximeterReading lastReading = null;
	

	/**
	 * Initiate a new {@code NoninDataFormat13Decoder}, ready to start
	 * recording data from a protocol stream from the Nonin device.
	 */
	public NoninDataFormat13Decoder() {
		// Starting in the header capture state means the first bytes are checked against the
		// header pattern before any body data is collected.
		reset();
	}
	
	// reset packet data decoder to start capturing packet header
	/* (non-Javadoc)
	 * @see melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder#reset()
	 */
	@Override
	public void reset() {
		// The header buffer is cleared before it becomes the current state again, so stale header
		// bytes from a failed packet never join the next match.
		headerCapturer.reset();
		this.decoderState = headerCapturer;
	}

	/* (non-Javadoc)
	 * @see melvinia.hgc.sensors.readers.nonin.internal.NoninDataDecoder#processByte(byte)
	 */
	@Override
	public void processByte(byte inputByte) {
		decoderState.processByte(inputByte);
	}

	// start capturing packet body
	private void capturePacketBody(int packetBodySize) {
		// A fresh body buffer is made for each packet because a completed body is passed on to the
		// footer capturer, which keeps its own reference to it.
		decoderState = new PacketBodyCapture(packetBodySize);
	}

	// start capturing packet footer
	private void capturePacketFooter(ByteArray packetData) {
		decoderState = new PacketFooterCapturer(packetData);
	}

	// reset data decoder, then play back data received by the other
	// two decoder states
	public void abandonPacket(ByteArray packetData, ByteArray footerData) {
		// Body and footer bytes are fed back through the header capturer, so a real header
		// starting inside a rejected packet can still be found. Rejected data is only ever scanned
		// one byte at a time this way.
		reset();
		playbackData(packetData);
		playbackData(footerData);
	}

	// play back a set of data received by the other decoder states
	private void playbackData(ByteArray data) {
		// Only the first size() bytes are replayed because the backing array can be longer than
		// the data it holds.
		final byte[] bytes = data.bytes();
		for (int index = 0; index < data.size(); index++) {
			processByte(bytes[index]);
		}
	}

	/**
	 * Calculate a simple checksum for a packet. The checksum consists
	 * of the lowest 8 bits of the sum of the octets that make up the packet.
	 * 
	 * @param data the data to calculate the checksum for.
	 * @return the checksum for the packet that can be inserted into the stream.
	 */
	public byte checksum(ByteArray data) {
		final byte[] bytes = data.bytes();
		int checksum = 0;
		for (int index = 0; index < data.size(); index++) {
			// Bytes are summed as signed values, but the final mask gives the same low 8 bits as
			// an unsigned sum. For example, 0xFF + 0x02 gives 1 either way.
			checksum += bytes[index];
		}
		return ByteUtils.toByte(checksum & 255);
	}

	// convert data packet to a cached reading
	private void saveReading(byte[] data) {
		// compose new reading from data extracted from packet
		lastReading = new NoninOximeterReading(
			extractDate(data),      // bytes 0-7
			extractPulseRate(data), // bytes 10-11
			extractSpO2(data),      // byte 13
			extractStatusFlags(data)// bytes 8-9
		);
	}

	// extract the numerical value represented by a BCD byte:
	private static int bcdToInt(byte bcd) {
		// Each nibble holds one decimal digit, so 0x59 decodes to 59. A nibble above 9 raises an
		// exception that processByte passes on to the caller.
		final int highNibble = (bcd & 0xF0) >>> 4;
		final int lowNibble = bcd & 0x0F;
		if (highNibble > 9 || lowNibble > 9)
			throw new IllegalArgumentException("not a valid BCD value");
		else
			return 10 * highNibble + lowNibble;
	}

	// extract BCD encoded date and time fields from packet body:
	// century, year, month, day, hour, minute, second, hundredths of a second
	private Calendar extractDate(byte[] data) {
		Calendar cal = Calendar.getInstance();
		// The year is built from the century byte and the year byte, so 0x20 followed by 0x24
		// gives 2024.
		cal.set(Calendar.YEAR, bcdToInt(data[0]) * 100 + bcdToInt(data[1]));
		cal.set(Calendar.MONTH, bcdToInt(data[2]) - 1); // counts from 0 = January
		cal.set(Calendar.DATE, bcdToInt(data[3]));
		cal.set(Calendar.HOUR_OF_DAY, bcdToInt(data[4]));
		cal.set(Calendar.MINUTE, bcdToInt(data[5]));
		cal.set(Calendar.SECOND, bcdToInt(data[6]));
		// Byte 7 counts hundredths of a second, so multiplying by 10 gives milliseconds.
		cal.set(Calendar.MILLISECOND, bcdToInt(data[7]) * 10);
		return cal;
	}
	
	// extract pulse rate value from packet body
	private int extractPulseRate(byte[] data) {
		// The pulse rate is 9 bits wide: only bit 0 of byte 10 is used, above the 8 bits of byte
		// 11, which caps the value at 511.
		final int hi = (ByteUtils.unsigned(data[10]) & 0x01) << 8;
		final int lo = ByteUtils.unsigned(data[11]);
		return hi | lo;
	}

	// extract SpO2 value from packet body
	private int extractSpO2(byte[] data) {
		// The top bit of byte 13 is masked off, which limits SpO2 to the range 0-127.
		return ByteUtils.unsigned(data[13]) & 0x7F;
	}

	// extract status flags from packet body:
	private int extractStatusFlags(byte[] data) {
		int hi = ByteUtils.unsigned(data[8]) << 8;
		int lo = ByteUtils.unsigned(data[9]);
		int flags = hi | lo;
		int status = 0;
		// see Nonin documentation for meaning of flags
		status |= flagValue(512, flags & 0x200);
		status |= flagValue(256, flags & 0x100);
		status |= flagValue(16, flags & 0x010);
		status |= flagValue(1, flags & 0x001);
		return status;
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
	@Override
	public NoninOximeterReading getReading() {
		// Reading takes the cached value and clears it, so each reading is handed out only once.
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
	
	
	/**
	 * Objects implementing the DecoderState interface will have to handle different
	 * parts of a potential Nonin data packet. This interface may therefore be
	 * implemented for each of the kinds of things that can be found in the
	 * packet. (A good example of this is handling the packet body differently
	 * from the packet footer.)
	 */
	protected interface DecoderState {

		/**
		 * Parse the given byte read from the input stream connected to the Nonin
		 * device and use the byte to extend the currently decoded packet part.
		 * 
		 * @param data the next packet data byte received from the Nonin device.
		 */
		public abstract void processByte(byte data);

	}

	/**
	 * The PacketFooterCapturer is the {@code DecoderState} that handles the
	 * capturing of the packet footer and verifies the checksum of the packet.
	 */
	protected class PacketFooterCapturer implements DecoderState {

		private final ByteArray packetData;
		private final ByteArray footerData;
		
		public PacketFooterCapturer(ByteArray packetData) {
			this.packetData = packetData;
			this.footerData = new ByteArray(FORMAT_13_FOOTER_SIZE);
		}

		public void processByte(byte data) {
			// The footer is checked only after exactly two bytes have arrived.
			footerData.append(data);
			if (capturedFooter()) {
				byte[] footer = footerData.bytes();
				// check checksum and footer validity
				if (footer[0] == checksum(packetData) && footer[1] == 0x03) {
					// latest packet seems valid
					saveReading(packetData.bytes());
					reset();
				} else {
					// packet was not valid, it had an invalid checksum or the
					// footer was incorrectly formatted
					abandonPacket(packetData, footerData);
				}
			}
		}

		private boolean capturedFooter() {
			return (footerData.size() == footerData.capacity());
		}
		
	}

	/**
	 * The PacketBodyCapture is the {@code DecoderState} that handles the
	 * capturing of the body of the Nonin packet. (The body of the packet
	 * represents everything after the packet header and before the packet footer.)
	 */
	protected class PacketBodyCapture implements DecoderState {
		
		private final ByteArray packetData;
		
		/**
		 * Create a new packet body decoder meant to capture the body of the Nonin packet. (The
		 * body of the packet represents everything after the packet header and before the packet
		 * footer.)
		 * 
		 * @param packetDataLength the expected length of the body of the packet in bytes.
		 */
		public PacketBodyCapture(int packetDataLength) {
			this.packetData = new ByteArray(packetDataLength);
		}

		public void processByte(byte data) {
			// Body bytes are taken as they come with no validation. All checking happens in the
			// footer.
			packetData.append(data);
			if (capturedBody()) {
				// next data byte starts the footer decoder
				capturePacketFooter(packetData);
			}
		}

		private boolean capturedBody() {
			return (packetData.size() == packetData.capacity());
		}
		
	}

	/**
	 * The PacketHeaderCapture is the {@code DecoderState} that handles the capturing
	 * of potential packet headers to determine if the incoming data stream contains
	 * a Nonin data packet of the format we expect in this decoder. When it finds
	 * a valid Format-13 packet header in the data stream it will change the state of
	 * the decoder such that the next data byte goes to the PacketBodyCapture.
	 */
	protected class PacketHeaderCapture implements DecoderState {

		private final ByteArray headerData;
		
		public PacketHeaderCapture() {
			headerData = new ByteArray(FORMAT_13_HEADER_SIZE);
		}

		public void reset() {
			headerData.reset();
		}

		public void processByte(byte data) {
			headerData.append(data);
			if (capturedHeader()) {
				// The length is read from the header just checked, so it is always between
				// MIN_PACKET_SIZE and MAX_PACKET_SIZE.
				capturePacketBody(packetDataLength());
			}
		}
		
		// decode the length of the body of the current packet from
		// the verified packet header:
		private int packetDataLength() {
			// The body length is a big-endian 16-bit value made from header bytes 4 and 5.
			int hi = ByteUtils.unsigned(headerData.bytes()[4]) << 8;
			int lo = ByteUtils.unsigned(headerData.bytes()[5]);
			return hi + lo;
		}
		
		// analyze received data and verify that it represents a valid Format 13
		// Nonin packet header, retreat if this is not the case by discarding
		// the first byte of the received header data:
		private boolean capturedHeader() {
			// Until six bytes have arrived, each new byte simply extends the candidate header.
			if (headerData.size() < FORMAT_13_HEADER_SIZE)
				return false;
			byte[] header = headerData.bytes();
			// The format code in bytes 2-3 is compared high byte first with the SMARTPOINT value.
			if (header[0] != 0x00 || header[1] != 0x02 ||
				header[2] != ((Nonin9560DataFormat.SMARTPOINT.getValue() >> 8) & 0xFF) || 
				header[3] != (Nonin9560DataFormat.SMARTPOINT.getValue() & 0xFF)) {
				// received byte sequence was not a header for
				// Smartpoint packets, abort:
				headerData.shift(1);
				// The second check is a separate if statement; it only runs when the first check
				// passed.
				return false;
			} if (packetDataLength() < MIN_PACKET_SIZE ||
				packetDataLength() > MAX_PACKET_SIZE) {
				// packet size invalid, abort
				headerData.shift(1);
				return false;
			} else {
				// header data seems valid, we assume
				// we are receiving a Nonin data packet
				return true;
			}
		}
		
	}

}
