/*
 * Decodes one fixed-size header block of an ECG recording into typed fields. The byte-array
 * constructor parses everything at once: single bytes become unsigned ints, two-byte fields are
 * little-endian, and the two 32-bit time fields are unsigned seconds turned into Dates. A copy of
 * the input is kept so that checksum() can recompute the CRC over the first 236 bytes and compare
 * it with the value stored in the last two.
 */
package melvinia.hgc.sensors.readers.vitaphone.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.readers.util.ByteUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitaPhoneECG100BTHeader {
    private final static Logger log = LoggerFactory.getLogger(VitaPhoneECG100BTHeader.class);

    /**
     * 0xEE is 238 bytes; the constructor reads up to index 237, and the data processor steps
     * through back-to-back headers by this size.
     */
    public static final int HEADER_SIZE = 0x00EE;
    public static final int ECG_100_BT = 0x32;
    public static final int ECG_300_BT = 0x33;

    /**
     * Copy of the constructor input, kept for checksum() and getCompleteData; it stays null with
     * the no-argument constructor, so checksum() needs the byte-array constructor.
     */
    private byte[] originalBytes;

    /**
     * Byte 0: Device type, 100BT=0x32, 300BT=0x33
     */
    private int deviceType;

    /**
     * Byte 1: Major firmware version
     */
    private int firmwareMajor;

    /**
     * Byte 2: Minor firmware version
     */
    private int firmwareMinor;

    /**
     * Byte 3: Time before/after event
     */
    private int preTime;

    /**
     * Byte 4: Time before/after event
     */
    private int postTime;

    /**
     * Byte 5: Device temperature
     */
    private int temperature;

    /**
     * Byte 6: Number of this ECG
     */
    private int ecgNumber;

    /**
     * Byte 7: Number of transmission-blocks
     */
    private int numCompressedBlocks;

    /**
     * Bytes 8 to 9: Serial number
     */
    private int serialNumber;

    /**
     * Bytes 10 to 13: Recording time
     */
    private Date recordingTime;

    /**
     * Bytes 14 to 17: Transmission time
     */
    private Date transmissionTime;

    /**
     * Estimated local time of the recording, derived from the current clock and the gap between
     * the two device times rather than from the device times directly.
     */
    private Date actualReadingTime;

    /**
     * Bytes 18 to 19: Counter of saved records
     */
    private int ecgCounter;

    /**
     * Bytes 20 to 21: Session counter. (counter at serial number)
     */
    private int patientCounter;

    /**
     * Bytes 22 to 23: ECG-Counter from the same session
     */
    private int patientEcgCounter;

    /**
     * Bytes 24 to 25: ECG file length;
     */
    private int ecgFileLength;

    /**
     * Bytes 26 to 27: ECG CRC
     */
    private int dataCRC;

    /**
     * Bytes 28 to 227: Block lengths
     */
    private byte[] blockLengths;

    /**
     * Byte 233: Event type
     */
    private int eventType;

    /**
     * Bytes 236 to 237: CRC checksum of the header
     */
    private int headerCRC;

    private int calculatedCRC;

    public VitaPhoneECG100BTHeader() {
        blockLengths = new byte[200];
    }

    /**
     * Expects at least HEADER_SIZE bytes; a shorter array makes one of the indexed reads below
     * throw an index exception.
     */
    public VitaPhoneECG100BTHeader(byte[] bytes) {
        this.originalBytes = ArrayUtils.clone(bytes);
        deviceType = ByteUtils.unsigned(bytes[0]);
        firmwareMajor = ByteUtils.unsigned(bytes[1]);
        firmwareMinor = ByteUtils.unsigned(bytes[2]);
        preTime = ByteUtils.unsigned(bytes[3]);
        postTime = ByteUtils.unsigned(bytes[4]);
        temperature = ByteUtils.unsigned(bytes[5]);
        ecgNumber = ByteUtils.unsigned(bytes[6]);
        numCompressedBlocks = ByteUtils.unsigned(bytes[7]);
        // Little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234 = 4660; the other two-byte
        // fields below use the same pattern.
        serialNumber = (bytes[8] & 0xff) + ((bytes[9] & 0xff) << (1 * 8));

        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // getInt returns a signed int, so the mask keeps values of 0x80000000 and above positive;
        // the result is seconds, and the multiplication is done on a long so converting to
        // milliseconds cannot overflow an int.
        long recT1 = buf.getInt(10) & 0xffffffffL;
        log.debug("Device Received Time: " + recT1);
        recordingTime = new Date(recT1 * 1000);

        long recT2 = buf.getInt(14) & 0xffffffffL;
        log.debug("Device Transmit Time: " + recT2);
        transmissionTime = new Date(recT2 * 1000);

        Calendar now = Calendar.getInstance();
        Calendar reading = Calendar.getInstance();
        // Gap between transmission and recording in milliseconds; a recording made 600 s before
        // transmission places the reading 600000 ms before now, with the seconds then set to zero.
        long timeOffset = recT2*1000 - recT1*1000;
        reading.setTimeInMillis(now.getTimeInMillis() - timeOffset);
        reading.set(Calendar.SECOND, 0);
        actualReadingTime = reading.getTime();

        ecgCounter = (bytes[18] & 0xff) + ((bytes[19] & 0xff) << (1 * 8));
        patientCounter = (bytes[20] & 0xff) + ((bytes[21] & 0xff) << (1 * 8));
        patientEcgCounter = (bytes[22] & 0xff) + ((bytes[23] & 0xff) << (1 * 8));
        ecgFileLength = (bytes[24] & 0xff) + ((bytes[25] & 0xff) << (1 * 8));
        dataCRC = (bytes[26] & 0xff) + ((bytes[27] & 0xff) << (1 * 8));
        blockLengths = ArrayUtils.subarray(bytes, 28, 228);
        eventType = ByteUtils.unsigned(bytes[233]);
        headerCRC = (bytes[236] & 0xff) + ((bytes[237] & 0xff) << (1 * 8));
    }

    /**
     * Recomputes the CRC over bytes 0 to 235 with a fixed seed and compares it with the stored
     * headerCRC; the computed value is kept so callers can log both.
     */
    public boolean checksum() {
        calculatedCRC = VitaPhoneUtils.calcCRC(0xcafe, originalBytes, 236);
        boolean checksumOk = calculatedCRC == headerCRC;
        return checksumOk;
    }

    /**
     * Returns the internal array itself, so changes made by a caller alter later checksum()
     * results and the bytes getCompleteData joins.
     */
    public byte[] getOriginalBytes() {
        return originalBytes;
    }

    public byte[] getBlockLengths() {
        return blockLengths;
    }

    public int getDataCRC() {
        return dataCRC;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getEcgCounter() {
        return ecgCounter;
    }

    public int getEcgFileLength() {
        return ecgFileLength;
    }

    public int getEcgNumber() {
        return ecgNumber;
    }

    public int getEventType() {
        return eventType;
    }

    public int getFirmwareMajor() {
        return firmwareMajor;
    }

    public int getFirmwareMinor() {
        return firmwareMinor;
    }

    public int getHeaderCRC() {
        return headerCRC;
    }

    public int getNumCompressedBlocks() {
        return numCompressedBlocks;
    }

    public int getPatientCounter() {
        return patientCounter;
    }

    public int getPatientEcgCounter() {
        return patientEcgCounter;
    }

    public int getPostTime() {
        return postTime;
    }

    public int getPreTime() {
        return preTime;
    }

    public Date getRecordingTime() {
        return recordingTime;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public int getTemperature() {
        return temperature;
    }

    public Date getTransmissionTime() {
        return transmissionTime;
    }

    public int getCalculatedCRC() {
        return calculatedCRC;
    }

    public Date getActualRecordingTime() {
        return actualReadingTime;
    }
}
