/*
 * Parses the device's replies one byte per call. It collects each reply in readBuffer until the
 * reply reaches the fixed length for the current action, then checks its prefix, stores the parsed
 * fields and tells the processor which request to write next. On a rejected reply it sets error
 * and DONE instead. The flow is READY, version, profile data, record counts, one measurement if
 * any exist, set time, resume, then hang-up. Parsed values stay in fields and are read through the
 * getters after the exchange.
 */
package melvinia.hgc.sensors.readers.omron.internal;

import static java.util.Arrays.copyOfRange;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.Action.*;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.DataSize.*;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State.*;
import static melvinia.hgc.sensors.readers.util.ByteUtils.beginsWith;
import static melvinia.hgc.sensors.readers.util.ByteUtils.toByte;
import static melvinia.hgc.sensors.readers.util.ByteUtils.unsignedShortToInt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.util.ByteArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Omron708BTDataReader {

    private static final Logger log = LoggerFactory.getLogger(Omron708BTDataReader.class);

    private Omron708BTDataProcessor processor;
    private InputStream in;
    private int sys;
    private int pulse;
    private int dia;
    private int numNonTransferedData;
    private int numTotalData;
    /**
     * Holds a partial reply across read() calls; null means no reply is in progress. Each parser
     * sets it back to null once the reply is complete, so the next reply starts empty.
     */
    private ByteArray readBuffer;
    private Calendar measurementTime;
    private String version;
    private String countryCode;
    private byte guestModeEnabled;
    private byte numberOfUsers;
    private byte measuredUser;
    /**
     * Set when a complete reply fails its check, together with moving the processor to DONE.
     */
    private boolean error = false;

    public Omron708BTDataReader(Omron708BTDataProcessor processor, InputStream in) {
        this.processor = processor;
        this.in = in;
        // Stays 0 if the count reply is never parsed, so getTotalReadings then returns 0.
        numTotalData = 0;
    }

    public int getDia() {
        return dia;
    }

    public int getPulse() {
        return pulse;
    }

    public int getSys() {
        return sys;
    }

    public int getTotalReadings() {
        return numTotalData;
    }

    public Calendar getMeasurementTime() {
        return measurementTime;
    }

    /**
     * Dispatches on the processor's action. Actions with no case here, the REQUEST_ ones and
     * HANG_UP, do nothing on a read pass.
     */
    public void read() throws IOException {
        switch (processor.getAction()) {
            case START:
                readReady();
                break;
            case READ_VERSION:
                readVersion();
                break;
            case READ_PROFILE_DATA:
                readProfileData();
                break;
            case READ_NUM_DATA:
                readNumData();
                break;
            case READ_MEASUREMENT:
                readMeasurement();
                break;
            case READ_SET_TIME:
                readSetTime();
                break;
            case READ_RESUME_MEM_DATA:
                readResumeMemoryData();
                break;
        }
    }

    private void readReady() throws IOException {
        // The buffer is created only on the first byte of a reply; later calls reuse it, so one
        // reply spans several read() calls.
        initReadBuffer(READY_SIZE);
        // Each call adds exactly one byte, so the 5-byte greeting takes five passes of the
        // processor loop.
        int by = in.read();
        readBuffer.append(toByte(by));
        // Until the reply is full, action and state stay as they are, so the loop calls back here
        // for the next byte.
        if (readBuffer.size() == READY_SIZE) {
            String res = new String(readBuffer.bytes());
            if (res.equals("READY")) {
                log.debug("READY to go");
                processor.setAction(REQUEST_VERSION);
                processor.setState(WRITE);
            } else {
                log.error("Invalid response from device, expected 'READY', got: " + readBuffer.bytes());
                error = true;
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readVersion() throws IOException {
        initReadBuffer(VERSION_SIZE);
        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == VERSION_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {
                // Takes bytes 3 through 10 of the 15-byte reply as the version text, because the
                // end index of copyOfRange is exclusive.
                version = new String(copyOfRange(readBuffer.bytes(), 3, 11));

                log.debug("Parsing version: " + version);

                processor.setAction(REQUEST_PROFILE_DATA);
                processor.setState(WRITE);

            } else {
                error = true;
                log.error("Invalid response from device, expected version info, got: " + readBuffer.bytes());
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readProfileData() throws IOException {
        initReadBuffer(PROFILE_DATA_SIZE);
        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == PROFILE_DATA_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {
                log.debug("Parsing version: " + version);

                // The country code is bytes 3 to 5; bytes 6, 7 and 9 are single bytes, and byte 8
                // is not read.
                countryCode = new String(copyOfRange(readBuffer.bytes(), 3, 6));
                guestModeEnabled = readBuffer.bytes()[6];
                numberOfUsers = readBuffer.bytes()[7];
                measuredUser = readBuffer.bytes()[9];

                log.debug("Profile Data");
                log.debug("    Country Code: " + countryCode);
                log.debug("    Guest Mode Enabled: " + guestModeEnabled);
                log.debug("    Number of users: " + numberOfUsers);
                log.debug("    Measured User: " + measuredUser);

                processor.setAction(REQUEST_NUM_DATA);
                processor.setState(WRITE);
            } else {
                error = true;
                log.error("Invalid response from device, expected profile data, got: " + readBuffer.bytes());
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readNumData() throws IOException {
        initReadBuffer(NUM_DATA_SIZE);
        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == NUM_DATA_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {
                // Both counts are two-byte fields in the 8-byte reply: bytes 3 and 4 hold the
                // untransferred count, and bytes 5 and 6 hold the total.
                numNonTransferedData = unsignedShortToInt(copyOfRange(readBuffer.bytes(), 3, 5));
                numTotalData = unsignedShortToInt(copyOfRange(readBuffer.bytes(), 5, 7));

                log.debug("Untransfered Measurements: " + numNonTransferedData);
                log.debug("Total Measurements: " + numTotalData);

                // With no stored records the measurement request is skipped and the flow goes
                // straight to setting the clock. Otherwise one measurement is requested, since the
                // measurement parser moves on to REQUEST_SET_TIME after one record.
                if (numTotalData > 0) processor.setAction(REQUEST_MEASUREMENT);
                else processor.setAction(REQUEST_SET_TIME);
                processor.setState(WRITE);
            } else {
                log.error("Invalid response from device, expected data number, got: " + readBuffer.bytes());
                error = true;
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readMeasurement() throws IOException {


        initReadBuffer(MEASUREMENT_DATA_SIZE);


        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == MEASUREMENT_DATA_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {

                // Date and time come from bytes 4 to 9. The year is an offset from 2000 and the
                // month is one-based; for example, year 24 and month 3 give Calendar year 2024 and
                // month index 2.
                byte year = readBuffer.bytes()[4];
                byte month = readBuffer.bytes()[5];
                byte day = readBuffer.bytes()[6];
                byte hour = readBuffer.bytes()[7];
                byte minute = readBuffer.bytes()[8];
                byte second = readBuffer.bytes()[9];

                // getInstance starts at the current time, and this set() call leaves the
                // milliseconds from that moment unchanged.
                measurementTime = Calendar.getInstance();
                measurementTime.set(year + 2000, month - 1, day, hour, minute, second);

                sys = unsignedShortToInt(copyOfRange(readBuffer.bytes(), 11, 14));
                // The & 0xFF masks read these as unsigned bytes, so a stored byte of -110 becomes
                // 146.
                dia = readBuffer.bytes()[13] & 0xFF;
                pulse = readBuffer.bytes()[14] & 0xFF;


                // Only one record is read per exchange; the flow then continues to setting the
                // clock.
                processor.setAction(REQUEST_SET_TIME);
                processor.setState(WRITE);
            } else {
                log.error("Invalid response from device, expect measurement data, got: " + readBuffer.bytes());
                error = true;
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readSetTime() throws IOException {
        // The set-time acknowledgement is a two-byte reply; on success the next request is the
        // memory resume.
        initReadBuffer(SUCCESS_DATA_SIZE);
        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == SUCCESS_DATA_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {
                processor.setAction(REQUEST_RESUME_MEM_DATA);
                processor.setState(WRITE);
            } else {
                log.error("Invalid response from device, expected 'OK', got: " + readBuffer.bytes());
                error = true;
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    private void readResumeMemoryData() throws IOException {
        // This is the last acknowledgement. On success the action moves to HANG_UP, which the
        // writer handles by ending the loop.
        initReadBuffer(SUCCESS_DATA_SIZE);
        int by = in.read();
        readBuffer.append(toByte(by));
        if (readBuffer.size() == SUCCESS_DATA_SIZE) {
            if (beginsWith(readBuffer.bytes(), "".getBytes())) {

                processor.setAction(HANG_UP);
                processor.setState(WRITE);
            } else {
                log.error("Invalid response from device, expected 'OK', got: " + readBuffer.bytes());
                error = true;
                processor.setState(DONE);
            }
            readBuffer = null;
        }
    }

    /**
     * Reuses an existing buffer whatever its size; size takes effect only when a new reply begins.
     */
    private void initReadBuffer(int size) {
        if (readBuffer == null) readBuffer = new ByteArray(size);
    }
}
