package melvinia.hgc.sensors.readers.and;

import java.util.Calendar;

/**
 * Holds the configuration of an A&D sensor device. The configuration contains
 * the parameters to be used for a session of sensor-access.
 */
public class AndConfiguration {
	/**
	 * Every configuration packet is 90 bytes; fields that are not set stay zero.
	 */
	private static final int CONFIG_PACKET_SIZE = 90;

	/** Offset to flag whether we are changing memory size. */
	private static final int CHANGE_MEMORY_SIZE_OFFSET = 19;
	/** Offset to data representing memory size. */
	private static final int MEMORY_SIZE_OFFSET = CHANGE_MEMORY_SIZE_OFFSET + 1;

	/** Offset to flag indicating whether we are to change the date-time. */
	private static final int CHANGE_TIME_OFFSET = 62;
	/** Time data begins just after {@link #CHANGE_TIME_OFFSET} */
	private static final int YEAR_OFFSET = CHANGE_TIME_OFFSET + 1;
	// YEAR_OFFSET + 1 contains the high-order byte of the year
	private static final int MONTH_OFFSET = YEAR_OFFSET + 2;
	private static final int DAY_OFFSET = MONTH_OFFSET + 1;
	private static final int HOUR_OFFSET = DAY_OFFSET + 1;
	private static final int MINUTE_OFFSET = HOUR_OFFSET + 1;
	private static final int SECOND_OFFSET = MINUTE_OFFSET + 1;

	private Integer readingMemorySize;
	private Calendar deviceDate;

	public AndConfiguration() {
		// The constructor always sets both fields, so toBytes raises both change flags unless a
		// caller sets them to null.
		setMemorySize(1); // up to 1 will be fetched
		setDeviceDate(Calendar.getInstance());
	}
	
	/**
	 * Sets the memory size of the device. The memory size is the number of
	 * device readings that will be fetched from the device memory. The default
	 * is <tt>1</tt>, that is, the default behaviour is that only one, the
	 * latest, reading will be fetched.
	 * 
	 * @param numberOfReadings
	 *            the number of readings to fetch from the device memory.
	 *            Setting it to <tt>0</tt> will mean that no readings will be
	 *            fetched.
	 */
	public void setMemorySize(int numberOfReadings) {
		this.readingMemorySize = new Integer(numberOfReadings);
	}

	/**
	 * Sets the date and time of the remote device. This only makes sense with
	 * remote devices that have an internal clock.
	 * 
	 * @param date
	 *            date and time to set in remote device.
	 */
	public void setDeviceDate(Calendar date) {
		this.deviceDate = date;
	}

	/**
	 * Updates the configuration with the current date and time. This basically
	 * fixes the configuration's state with the date-time pair at the moment
	 * it is called.
	 */
	public void updateDate() {
		// A null date stays null, so time setting is not switched back on.
		if (deviceDate != null) setDeviceDate(Calendar.getInstance());
	}

	public byte[] toBytes() {
		PacketBuilder p = new PacketBuilder(CONFIG_PACKET_SIZE);
		if (readingMemorySize != null) {
			p.setBoolean(CHANGE_MEMORY_SIZE_OFFSET,  true);
			// Only the low 8 bits of the count are sent; for example 300 becomes 44.
			p.setByte(MEMORY_SIZE_OFFSET, readingMemorySize.byteValue());
		}
		if (deviceDate != null) {
			p.setBoolean(CHANGE_TIME_OFFSET,  true);
			// Year is little-endian over two bytes: 2024 (0x07E8) gives 0xE8 at YEAR_OFFSET and
			// 0x07 after it.
			p.setByte(YEAR_OFFSET, (byte)(deviceDate.get(Calendar.YEAR) & 0xff));
			p.setByte(YEAR_OFFSET + 1, (byte)((deviceDate.get(Calendar.YEAR) & 0xff00) >> 8));
			// Calendar months count from 0, the packet uses 1 to 12.
			p.setByte(MONTH_OFFSET, (byte)(deviceDate.get(Calendar.MONTH) + 1));
			p.setByte(DAY_OFFSET, (byte)(deviceDate.get(Calendar.DAY_OF_MONTH)));
			p.setByte(HOUR_OFFSET, (byte)(deviceDate.get(Calendar.HOUR_OF_DAY)));
			p.setByte(MINUTE_OFFSET, (byte)(deviceDate.get(Calendar.MINUTE)));
			p.setByte(SECOND_OFFSET, (byte)(deviceDate.get(Calendar.SECOND)));
		}
		return p.toBytes();
	}

	/**
	 * Creates a packet of the correct size and initializes all parts of the
	 * packet as zero, so that only the members that are explicitly set
	 * differ from zero.
	 */
	private class PacketBuilder {
		private final byte[] packet;
		public PacketBuilder(int size) {
			this.packet = new byte[size];
			zeroArray(packet);
		}
		private void zeroArray(byte[] array) {
			for (int i = 0; i < array.length; ++i) { array[i] = 0; }
		}
		public byte[] toBytes() { return packet; }
		/** Sets a boolean flag at specified offset (`index`) in packet. */
		public void setBoolean(int index, boolean flag) {
			packet[index] = (byte)(flag ? 1 : 0);
		}
		/** Sets a byte at specified offset (`index`) in packet. */
		public void setByte(int index, byte b) {
			packet[index] = b;
		}
	}
}
