/*
 * Runs one exchange of the A&D protocol on a stream. process skips patient-info frames, reads a
 * little-endian header with two timestamps, the device address and status bytes, then reads the
 * data packet. After a short pause it answers with a rejection or an acceptance. An accepted
 * message may be followed by pushing a pending configuration to the device, and its packet then
 * goes to the subclass's processData unless it is judged stale. The pending configuration is
 * shared across threads through synchronized accessors, and measurementDate carries the parsed
 * time to subclasses.
 */
package melvinia.hgc.sensors.readers.and;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the protocol for A&amp;D devices.  The protocol entails parsing a series of bytes from the
 * InputStream passed into the process() method.
 *
 * After any patient info requests, the message carries a 2-byte packet type, a 4-byte packet
 * length, a 2-byte device type, a flag byte, a measurement timestamp and a transmission timestamp
 * (each a 2-byte year followed by month, day, hour, minute and second bytes), the Bluetooth
 * address of the device, its serial number, battery status and firmware revision, followed by the
 * data packet.
 *
 * The device replies with an acceptance or a rejection, depending on whether the Bluetooth
 * address and the device type match the expected sensor.
 */
public abstract class AndAbstractProcessor implements StreamConnectionProcessor {

    private static final Logger log = LoggerFactory.getLogger(AndAbstractProcessor.class);

    /**
     * Four-byte ASCII replies whose last character separates the rejection from the two kinds of
     * acceptance chosen by sendRejection and sendAcknowledgement.
     */
    private static final byte[] DATA_REJECTED = "PWA0".getBytes();

    private static final byte[] DATA_ACCEPTED = "PWA1".getBytes();

    private static final byte[] DATA_ACCEPTED_ENTER_CONFIGURATION_MODE = "PWA2".getBytes();

    private static final byte[] PATIENT_INFO_PREFIX = "PW".getBytes();

    private static final byte[] PATIENT_INFO_NO_WAIT = "CAPI".getBytes();

    private static final byte[] PATIENT_INFO_REQUEST = "RQPI".getBytes();

    private static final byte[] CONFIGURATION_REQUEST = "PWRQCF".getBytes();

    private static final byte[] CONFIGURATION_REPLY_PREFIX = "PWC".getBytes();

    /**
     * The single byte after the "PWC" prefix that configurationConfirmed treats as acceptance.
     */
    private static final byte CONFIGURATION_ACCEPTED = "1".getBytes()[0];

    private AndConfiguration configuration;

    private String sensorBluetoothAddress;

    /**
     * Set by process from the header before processData runs, so subclasses see the current
     * message's measurement time.
     */
    protected Date measurementDate;

    protected AndAbstractProcessor(String sensorBluetoothAddress) {
        this.sensorBluetoothAddress = sensorBluetoothAddress;
    }

    @Override
    public void process(InputStream is, OutputStream os, int ignoredReadingCount) throws IOException {
        // DataInputStream supplies readFully and skipBytes. Multi-byte header fields are still
        // decoded by readShort and readInt because they arrive least significant byte first.
        DataInput dataInput = new DataInputStream(is);

        boolean keepLookingForPatientInfo = true;

        // Leading "PW" frames are consumed until two bytes arrive that are not "PW"; those two
        // bytes are the packet type that starts the message header, and are dropped.
        while (keepLookingForPatientInfo) {
            byte[] PI = new byte[PATIENT_INFO_PREFIX.length];

            try {
                // Only an end of stream at the start of a two-byte frame ends process quietly; an
                // end of stream anywhere later reaches the caller as an EOFException.
                dataInput.readFully(PI);
            } catch (EOFException e) { // the stream ended
                return;
            }

            if (Arrays.equals(PATIENT_INFO_PREFIX, PI)) {
                byte[] requestOrError = new byte[PATIENT_INFO_NO_WAIT.length];
                // Four bytes always follow a "PW" prefix; codes other than CAPI and RQPI are read,
                // logged and passed over, and the loop moves on to the next frame.
                dataInput.readFully(requestOrError);
                log.debug("PI request: " + new String(requestOrError, "US-ASCII"));
                if (Arrays.equals(PATIENT_INFO_NO_WAIT,
                        requestOrError)) {
                    // nothing more to read for this request
                } else if (Arrays.equals(PATIENT_INFO_REQUEST, requestOrError)) {
                    // skip one byte
                    dataInput.readByte();
                    // read the next two bytes
                    byte b1 = dataInput.readByte();
                    // An RQPI frame carries three more bytes; the first is discarded and the other
                    // two are only logged.
                    byte b2 = dataInput.readByte();
                    log.debug("PI request: " + b1 + b2);
                }
            } else {
                keepLookingForPatientInfo = false;
            }
        }

        // Little-endian, so bytes 10 00 00 00 give 16, the length later handed to readPacket.
        int packetLength = readInt(dataInput);

        short deviceType = readShort(dataInput);

        byte flag = dataInput.readByte();

        short mYear = readShort(dataInput);
        byte mMonth = dataInput.readByte();
        byte mDay = dataInput.readByte();
        byte mHour = dataInput.readByte();
        byte mMinute = dataInput.readByte();
        byte mSecond = dataInput.readByte();

        short tYear = readShort(dataInput);
        byte tMonth = dataInput.readByte();
        byte tDay = dataInput.readByte();
        byte tHour = dataInput.readByte();
        byte tMinute = dataInput.readByte();
        byte tSecond = dataInput.readByte();

        byte[] btAddr = new byte[6];

        // The six address bytes arrive least significant first and are reversed so they match the
        // order of the configured address string.
        dataInput.readFully(btAddr);
        // byte array is read in reverse order
        btAddr = ByteUtils.reverse(btAddr);

        // skip 6 bytes
        dataInput.skipBytes(6);

        byte[] devSN = new byte[12];
        dataInput.readFully(devSN);

        // skip 10 bytes
        dataInput.skipBytes(10);

        // The unsigned read gives 0 to 255 rather than a negative byte, and the status is passed
        // on to processData as decimal text.
        String batteryStatus = Integer.toString(dataInput.readUnsignedByte());

        //skip one byte
        dataInput.skipBytes(1);

        String firmwareRevision = Integer.toString(dataInput.readUnsignedByte());

        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so the month byte is reduced by one; the year is used as
        // sent.
        calendar.set(mYear, mMonth - 1, mDay, mHour, mMinute, mSecond);
        measurementDate = calendar.getTime();

        Calendar calendarTime = Calendar.getInstance();
        calendarTime.set(tYear, tMonth - 1, tDay, tHour, tMinute, tSecond);
        // Positive when the message was sent after the measurement; it decides below whether the
        // reading counts as stale.
        long diffInMilliSecs = calendarTime.getTime().getTime() - measurementDate.getTime();

        if (log.isDebugEnabled()) {
            log.debug("packet length: " + packetLength);
            log.debug("device type: " + deviceType);
            log.debug("flag: " + flag);
            log.debug("BT addr: " + bytesToHexString(btAddr, ':'));
            log.debug("dev SN: " + new String(devSN, "US-ASCII"));
            log.debug("battery Status: " + batteryStatus);
        }
        log.debug("Firmware Revision: " + firmwareRevision);
        log.debug("M date: " + mYear + "-" + mMonth + "-" + mDay + "-" + mHour + "-" + mMinute + "-" + mSecond);
        log.debug("T date: " + tYear + "-" + tMonth + "-" + tDay + "-" + tHour + "-" + tMinute + "-" + tSecond);
        log.debug("diffInMilliSecs: " + diffInMilliSecs);
        log.debug("ignore count: " + ignoredReadingCount);

        // Read before any reply, so the whole message is consumed whether or not it is accepted.
        byte[] data = readPacket(dataInput, packetLength);

        if (log.isDebugEnabled()) {
            log.debug("data: " + bytesToHexString(data, ' '));
        }

        try {
            // The 250 ms pause precedes every reply; if it is interrupted, the
            // InterruptedException is logged below and no reply is written.
            pauseBeforeResponse();

            DataOutputStream ds = new DataOutputStream(os);

            // The address is checked before the device type, and either mismatch gets a rejection
            // with nothing passed to processData.
            if (!checkBluetoothAddress(btAddr)) {
                log.debug("received message from a different sensor device -- rejecting");
                sendRejection(ds);
            } else if (!checkDeviceType(deviceType)) {
                log.debug("received message from the wrong type of sensor -- rejecting");
                sendRejection(ds);
            } else {
                // sendAcknowledgement picks PWA2 instead of PWA1 when a configuration is pending,
                // and configureSensor then expects the device's request on the same stream.
                sendAcknowledgement(ds);

                if (configurationRequired()) {
                    try {
                        configureSensor(dataInput, ds);
                    } catch (IOException e) {
                        log.debug("A&D sensor configuration error", e);
                    }
                }

                // a reading sent more than 10 seconds after its measurement is skipped once
                if (diffInMilliSecs > 10 * 1000 && ignoredReadingCount < 1) {
                    // For example, with the count at 0, a reading transmitted 30 s after its
                    // measurement (30000 > 10000) lands here. It was acknowledged but never
                    // reaches processData. A count of 1 or more, or a gap of 10 s or less, sends
                    // it to processData.
                    log.debug("ignoring one old reading: " + ignoredReadingCount);
                } else {
                    processData(data, batteryStatus);
                }
            }

            log.debug("DONE");
        } catch (InterruptedException e) {
            log.error("A&D sensor message error", e);
        }
    }

    private boolean checkBluetoothAddress(byte[] btAddr) {
        // A '\0' separator means none, so both sides become plain hex digit strings, compared
        // ignoring case once the colons are stripped from the configured address.
        String actualBTAddress = bytesToHexString(btAddr, '\0');
        String expectedBTAddress = sensorBluetoothAddress.replace(":", "");

        log.debug("expected address: " + expectedBTAddress);
        log.debug("actual address: " + actualBTAddress);

        return expectedBTAddress.toUpperCase().equals(actualBTAddress.toUpperCase());
    }

    private void pauseBeforeResponse() throws InterruptedException {
        log.debug("pause before response");
        Thread.sleep(250);
    }

    private void sendAcknowledgement(DataOutput ds) throws IOException {
        byte[] confirmationBytes = configurationRequired()
                ? DATA_ACCEPTED_ENTER_CONFIGURATION_MODE
                : DATA_ACCEPTED;
        sendResponse(ds, confirmationBytes);
    }

    private void sendRejection(DataOutput ds) throws IOException {
        byte[] confirmationBytes = DATA_REJECTED;
        sendResponse(ds, confirmationBytes);
    }

    private void sendResponse(DataOutput ds, byte[] r) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("response: " + escapeString(new String(r)));
        }
        ds.write(r);
    }

    private String escapeString(String s) {
        int len = s.length();
        StringBuilder escapedString = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Characters below space print as a backslash, 0 and two octal digits, so ACK (6)
            // appears as \006 and NAK (21) as \025; values below 32 always fit in two digits.
            if (c < ' ') {
                escapedString.append("\\0");
                escapedString.append((char) ('0' + (c / 8)));
                escapedString.append((char) ('0' + (c % 8)));
            } else {
                escapedString.append(c);
            }
        }
        return escapedString.toString();
    }

    public synchronized AndConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized void setConfiguration(AndConfiguration configuration) {
        this.configuration = configuration;
        if (log.isDebugEnabled() && configuration != null) {
            log.debug("new device configuration stored -- to be sent when device next connects");
        }
    }

    public synchronized void clearConfiguration() {
        configuration = null;
        log.debug("configuration cleared");
    }

    public boolean configurationRequired() {
        return getConfiguration() != null;
    }

    /**
     * The steps run in a fixed order: read the device's PWRQCF request, write the configuration,
     * then read PWC and one flag byte. Only flag '1' clears the stored configuration; otherwise it
     * stays pending and is sent again on a later connection.
     */
    private void configureSensor(DataInput ds, DataOutput os) throws IOException {
        log.debug("waiting for device to prompt for new configuration");
        waitForConfigurationRequest(ds);
        log.debug("sending new device configuration");
        sendConfiguration(os);
        if (configurationConfirmed(ds)) {
            log.debug("configuration change accepted by device");
            clearConfiguration();
        } else {
            log.debug("configuration change not accepted by device -- will try again");
        }
    }

    private void waitForConfigurationRequest(DataInput ds) throws IOException {
        waitForExpectedResponse(ds, CONFIGURATION_REQUEST);
    }

    private boolean configurationConfirmed(DataInput ds) throws IOException {
        waitForExpectedResponse(ds, CONFIGURATION_REPLY_PREFIX);

        byte flagByte = ds.readByte();

        log.debug("received flag: " + (char) flagByte);
        return flagByte == CONFIGURATION_ACCEPTED;
    }

    private void waitForExpectedResponse(DataInput ds, byte[] prefix) throws IOException {
        // Bytes are compared one at a time, so the first mismatch throws
        // InvalidDataFormatException at once and leaves the rest of the reply unread.
        byte[] requestOrError = new byte[prefix.length];

        for (int i = 0; i < prefix.length; i++) {
            requestOrError[i] = ds.readByte();
            if (requestOrError[i] != prefix[i]) {
                log.debug("expected: " + new String(prefix));
                log.debug("received: " + new String(requestOrError));
                throw new InvalidDataFormatException("received invalid response from device");
            }
        }

        log.debug("received expected response: " + new String(requestOrError));
    }

    private void sendConfiguration(DataOutput os) throws IOException {
        AndConfiguration c = getConfiguration();
        // updateDate runs on the stored object immediately before serialisation, each time it is
        // sent.
        c.updateDate();
        os.write(c.toBytes());
    }

    private byte[] readPacket(DataInput dd, int length) throws IOException {
        // A negative length, which readInt yields when the top byte has its high bit set, is
        // refused; a length of zero returns an empty array.
        if (length < 0) {
            throw new InvalidDataFormatException("invalid packet length: " + length);
        }
        // The buffer grows in chunks of at most 1024 bytes instead of being sized from the
        // declared length, so a 2500-byte packet is read as 1024, 1024 and 452.
        int chunkSize = Math.min(length, 1024);
        ByteArrayOutputStream packet = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dd.readFully(chunk, 0, n);
            packet.write(chunk, 0, n);
            remaining -= n;
        }
        return packet.toByteArray();
    }

    private short readShort(DataInput dd) throws IOException {
        byte[] bytes = new byte[2];
        dd.readFully(bytes, 0, 2);
        // Least significant byte first: 34 12 gives 0x1234.
        return (short) (((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
    }

    private int readInt(DataInput dd) throws IOException {
        byte[] bytes = new byte[4];
        dd.readFully(bytes, 0, 4);
        // bytes[3] needs no mask because shifting by 24 leaves only its own bits in the top byte;
        // the others are masked to stop sign extension.
        return ((bytes[3] << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
    }

    private String bytesToHexString(byte[] bytes, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if ((i > 0) && (separator != '\0')) {
                sb.append(separator);
            }
            sb.append(toHexByte(bytes[i]));
        }
        return sb.toString();
    }

    private String toHexByte(byte b) {
        StringBuilder sb = new StringBuilder(2);
        // An arithmetic shift of a negative byte fills with ones, so masking with 0x0F is needed:
        // 0xF3 gives F then 3.
        sb.append(toHexDigit((b >> 4) & 0x0F)).append(toHexDigit(b & 0x0F));
        return sb.toString();
    }

    private char toHexDigit(int i) {
        return (char) ((i <= 9) ? ('0' + i) : ('A' + i - 10));
    }

    protected abstract boolean checkDeviceType(int deviceType);

    protected abstract void processData(byte[] data, String batteryStatus);

}
