/*
 * Frames and exchanges binary commands with the meter over a polled, timeout-aware input stream
 * and an output stream. Each public command builds a frame, then calls dialogWithMeter, which
 * retries a write-then-read exchange until the reply echoes the command byte. writeToMeter
 * discards stale input, writes, and waits for the first reply byte. readFromMeter then collects
 * exactly the expected reply length. Public methods never throw: failures are logged and turned
 * into null, zero or false.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.readers.myglucohealth.internal.MyglucohealthRecord;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Communication between glucometer and the code.
 * 
 */
public class MyglucohealthLinkLayerAdapter {

    private static final Logger log = LoggerFactory
            .getLogger(MyglucohealthLinkLayerAdapter.class);

    /**
     * Number of full write-then-read attempts before dialogWithMeter gives up with a
     * wrong-response error.
     */
    private static final int DIALOG_RETRIES_IN_CASE_OF_WRONG_RESPONCE = 3;
    /**
     * Per reply byte, readFromMeter polls available() up to 50 times 50 ms apart, so it waits
     * about 2.5 s for each byte.
     */
    private static final int READ_AVAILABLE_RETRIES = 50;

    // for read timeout in ms of each available retry
    private static final int READ_TIMEOUT = 50;

    private static final int WRITE_AVAILABLE_RETRIES = 50;
    /**
     * Each write is repeated up to 5 times, with about 2.5 s (50 polls of 50 ms) of waiting for a
     * reply after each, so about 12.5 s at most.
     */
    private static final int WRITE_RETRIES = 5;

    // for write timeout in ms of each available retry
    private static final int WRITE_TIMEOUT = 50;

    /**
     * A frame is STX, len, ~len, the command byte plus len-1 payload bytes, then two checksums, so
     * it is len+5 bytes long. csum1 is the inverted XOR of the bytes at even positions and csum2
     * the inverted XOR of those at odd positions.
     */
    private static final byte STX = (byte) 0x80;
    private static final byte CMD_NUM_RECORDS = (byte) 0x00;
    private static final byte CMD_RECORD = (byte) 0x01;
    private static final byte CMD_DATE = (byte) 0x04;
    private static final byte CMD_UNIT = (byte) 0x05;
    private static final byte POWER_OFF = (byte) 0x0B;

    // input stream from myglucohealth
    private TimeoutInputStream in;

    // output stream to myglucohealth
    private OutputStream out;

    public MyglucohealthLinkLayerAdapter(TimeoutInputStream inputStream, OutputStream outputStream) {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", inputStream);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", outputStream);
        this.in = inputStream;
        this.out = outputStream;
    }

    /**
     * Get reading for the index of records specified.
     */
    public MyglucohealthRecord getReading(int recId) {
        // For recId 3 the frame is 80 02 FD 01 03, then csum1 = ~(80^FD^03) = 81 and csum2 =
        // ~(02^01) = FC.
        byte[] req = new byte[7];
        req[0] = STX;
        req[1] = (byte) 2; // len
        req[2] = (byte) (~req[1]); // xorlen
        req[3] = CMD_RECORD;
        // Only the low eight bits of the index are sent, so index 256 goes out as 0.
        req[4] = (byte) ((byte) recId & (byte) 0xFF);
        req[5] = (byte) (~(req[0] ^ req[2] ^ req[4])); // csum 1
        req[6] = (byte) (~(req[1] ^ req[3])); // csum 2
        try {
            // The record reply is 13 bytes long, and the record fields are parsed starting at
            // offset 5.
            byte[] _res = dialogWithMeter(req, 13);
            MyglucohealthRecord rec = new MyglucohealthRecord(_res, 5);
            log.debug("Received BG value from meter: " + rec.getResult());
            return rec;

        } catch (Exception e) {
            log.error("Error : There was Connection error with meter.\n" +
                    "Please try again later or contact our support team.");
            log.debug("Error : Communication error " + e.getMessage() + e.getClass());
            // Restores the interrupt flag swallowed by the catch so that callers further up can
            // still see the interruption; the method then returns null.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * Get number of records in the meter.
     */
    public int getNumRecords() {
        // Stays 0 if the exchange fails, so a failed count means no records are fetched.
        int nrec = 0;
        byte[] req = new byte[6];
        req[0] = STX;
        req[1] = (byte) 1; // len
        req[2] = (byte) (~req[1]); // xorlen
        req[3] = CMD_NUM_RECORDS;
        // With len 1 and command 00 the frame is 80 01 FE 00, then csum1 = ~(80^FE) = 81 and csum2
        // = ~(01^00) = FE.
        req[4] = (byte) (~(req[0] ^ req[2])); // csum 1
        req[5] = (byte) (~(req[1] ^ req[3])); // csum 2
        try {
            byte[] res = dialogWithMeter(req, 7);
            // The 7-byte reply carries the count in byte 4, read unsigned, so the count is 0 to
            // 255.
            nrec = ByteUtils.unsigned(res[4]);
            log.debug("Number of readings: " + nrec);

        } catch (Exception e) {
            log.error("Error : There was Connection error with meter.\n" +
                    "Please try again later or contact our support team.");
            log.debug("Error : Communication error " + e.getMessage() + e.getClass());
        }
        return nrec;
    }

    // Command to sync the date between agent and meter
    public boolean setDate(Date d) {
        // Fields are taken from the current system clock through the default calendar, in local
        // time.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        byte[] req = new byte[12];
        req[0] = STX;
        req[1] = (byte) 7; // len
        req[2] = (byte) (~req[1]); // xorlen
        req[3] = CMD_DATE;

        // Write year typecasting it in byte
        req[4] = (byte) ((byte) (c.get(Calendar.YEAR) - 2000) & (byte) 0xFF);
        // Write month
        req[5] = (byte) ((byte) (c.get(Calendar.MONTH) + 1) & (byte) 0xFF);
        // Write date of the month
        req[6] = (byte) ((byte) c.get(Calendar.DATE) & (byte) 0xFF);
        // Write hours upto 23
        req[7] = (byte) ((byte) c.get(Calendar.HOUR_OF_DAY) & (byte) 0xFF);
        // Write minutes
        req[8] = (byte) ((byte) c.get(Calendar.MINUTE) & (byte) 0xFF);
        // Write seconds
        req[9] = (byte) ((byte) c.get(Calendar.SECOND) & (byte) 0xFF);
        // conversions csum1
        req[10] = (byte) (~(req[0] ^ req[2] ^ req[4] ^ req[6] ^ req[8]));
        // conversions csum2
        req[11] = (byte) (~(req[1] ^ req[3] ^ req[5] ^ req[7] ^ req[9]));

        try {
            // The meter is expected to echo a 12-byte reply. A short pause follows before the next
            // command is sent.
            dialogWithMeter(req, 12);
            // Short pause after date sync
            Thread.sleep(100);
            return true;
        } catch (InterruptedException e) {
            log.error("Int. Exception while sync date :" + e.getMessage());
            // Re-sets the interrupt flag and reports failure instead of propagating the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Exception while sync date :" + e.getMessage() + e.getClass());
        }
        return false;
    }

    public void powerOff() {
        byte[] req = new byte[6];
        req[0] = STX;
        req[1] = (byte) 1; // len
        req[2] = (byte) (~req[1]); // xorlen
        req[3] = POWER_OFF;
        req[4] = (byte) (~(req[0] ^ req[2])); // csum 1
        req[5] = (byte) (~(req[1] ^ req[3])); // csum 2
        try {
            // A 6-byte reply is expected, and failures are only logged, so the caller cannot tell
            // whether the meter switched off.
            dialogWithMeter(req, 6);

        } catch (Exception e) {
            log.error("Error : There was Connection error with meter.\n" +
                    "Please try again later or contact our support team.");
            log.debug("Error : Communication error " + e.getMessage() + e.getClass());
        }
    }

    /**
     * Returns the first reply of the requested length whose byte 3 matches the request's command
     * byte. A failed write throws at once. A read timeout or a mismatched reply costs one of the
     * three attempts, with 100 ms between attempts.
     */
    private byte[] dialogWithMeter(byte[] req, int length) throws Exception {
        byte[] res = null;
        for (int i = 0; i < DIALOG_RETRIES_IN_CASE_OF_WRONG_RESPONCE; i++) {
            boolean written = writeToMeter(req);
            if (!written) {
                throw new IOException("Unable to write into device");
            }
            res = readFromMeter(length);
            // null means some reply byte did not arrive within its polling window; the partial
            // reply is dropped and the whole request is resent.
            if (res == null) {
                Thread.sleep(100);
                continue;
            }
            // Byte 3 is the command byte in both directions, so a match shows the reply belongs to
            // this request rather than to an earlier one.
            if (res[3] == req[3]) // request and response tags are equal,
            {
                return res;
            }

            log.error("Wrong: req:" + req[3] + " res:" + res[3]);
            /* Print result array for Debug the problem easly */
            for (int j = 0; j < length; j++)
                log.debug(" " + res[j]);
            Thread.sleep(100);
        }
        throw new IOException("Wrong response from device");
    }

    private boolean writeToMeter(byte[] data) {
        try {
            int retries;
            if (out == null || in == null) {
                log.error("Can not write to meter");
                return false;
            }
            // Leftover bytes from an earlier reply would otherwise be read as the start of this
            // reply and fail the command check.
            if (in.available() > 0) {
                log.error("There are " + in.available() + " bytes in input stream, skip it");
                in.skip(in.available());
            }
            retries = 0;
            while (retries < WRITE_RETRIES) {
                out.write(data);
                log.debug("Wrote " + data.length + " bytes");
                int i = 0;
                // Success here only means the first reply byte arrived; the rest is collected by
                // readFromMeter.
                while (i < WRITE_AVAILABLE_RETRIES) {
                    if (in.available() > 0) {
                        return true;
                    }
                    Thread.sleep(WRITE_TIMEOUT);
                    i++;
                }
                log.debug("No answer, repeat...");
                retries ++;
            }
        } catch (Exception e) {
            log.error("Error while write to meter: " + e.getMessage());
        }
        // Reached when all write attempts got no answer or an I/O or interrupt exception occurred;
        // dialogWithMeter turns this into an IOException.
        return false;
    }

    private byte[] readFromMeter(int length) throws Exception {
        int i, j;
        byte[] data = new byte[length];
        i = 0;
        log.debug("Need to read " + length + " bytes, available " + in.available() + " bytes");
        while (i < length) {
            j = 0;
            // Waits until at least one byte is available before each blocking read, so that read()
            // is not called on an empty stream.
            while (j < READ_AVAILABLE_RETRIES) {
                if (in.available() > 0) {
                    break;
                }
                Thread.sleep(READ_TIMEOUT);
                j++;
            }
            // No byte arrived within 2.5 s, so this counts as a timeout rather than an error.
            if (in.available() == 0) {
                return null;
            }
            int c;
            c = in.read();
            if (c == -1) {
                // End of stream means the connection is gone, which fails the whole dialog without
                // further retries.
                throw new IOException();
            }
            data[i] = (byte) c;
            i++;
        }
        log.debug("Read " + i + " bytes");
        return data;
    }
}
