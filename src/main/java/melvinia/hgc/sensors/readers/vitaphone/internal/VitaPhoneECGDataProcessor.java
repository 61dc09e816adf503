/*
 * Plays the answering side of a modem-style dial-up exchange with an ECG device and collects the
 * recordings it uploads. Two fields hold the state: readIndex names the command expected next, and
 * action says whether to read more input or send a reply. Each read() call handles one step; a
 * matched command line triggers write(), which sends one reply byte and advances readIndex through
 * ATZ, ATE0, ATV0X0, ATDT, the greeting, the length, the data, +++ and ATH. The payload is split
 * into readings, CRC-checked, and acknowledged with a success or error byte.
 */
package melvinia.hgc.sensors.readers.vitaphone.internal;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melvinia.hgc.sensors.readers.util.ByteArray;
import melvinia.hgc.sensors.readers.util.ByteUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File downloader for the VitaPhone ECG100BT and ECG300BT ECG machines.
 */
public class VitaPhoneECGDataProcessor {
    private static final Logger log = LoggerFactory.getLogger(VitaPhoneECGDataProcessor.class);

    private static final int HISTORY_SIZE = 50;
    /**
     * Payload buffer, created in readDataLength only when the adjusted length is positive; while
     * it is null, readData skips parsing and replies with the error byte.
     */
    private ByteArray ecgData;

    private int dataLen = 0;
    private boolean done = false;
    /**
     * True only when parsing and every reading's checksum passed; writeData uses it to pick the
     * reply.
     */
    private boolean dataOk = false;

    /**
     * Filled by parseECGData and emptied on any parse or checksum failure, so after a failed
     * upload it is empty.
     */
    private List<VitaPhoneECG100BTReading> readings = new ArrayList<VitaPhoneECG100BTReading>();
    private ByteArray historyData = new ByteArray(HISTORY_SIZE);
    /**
     * The exchange starts by waiting for ATZ with input reading enabled.
     */
    private ReadIndex readIndex = ReadIndex.ATZ;
    private Action action = Action.GET_DATA;

    private static enum ReadIndex {
        ATZ,
        ATE0,
        ATV0X0,
        ATDT,
        HELLO,
        DATALENGTH,
        DATA,
        PLUSPLUSPLUS,
        ATH,
        NOTUSED
    }

    private static enum Action {
        NO_ACTION,
        GET_DATA,
        ATZRESPONSE,
        ATE0RESPONSE,
        ATV0X0RESPONSE,
        ATDTRESPONSE,
        HELLORESPONSE,
        DATARESPONSE,
        PLUSPLUSPLUSRESPONSE,
        ATHRESPONSE
    }

    public VitaPhoneECGDataProcessor() {
    }

    /**
     * Get all ECG Data from connected VitaPhone ECG100BT
     */
    public List<VitaPhoneECG100BTReading> getReadings() {
        return readings;
    }

    /**
     * Loops read() until done. The wrapper turns end of stream into EOFException, so a dropped
     * connection exits with an exception instead of spinning on -1; a normal finish returns after
     * the ATH reply or after an error reply to the data.
     */
    public void process(InputStream in, OutputStream out, int bluetoothStartCmdLen) throws IOException {
        // The device ending the connection ends the exchange.
        InputStream untilEnd = new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int byt = super.read();
                if (byt < 0) {
                    throw new EOFException("the device ended the connection");
                }
                return byt;
            }
        };
        while (!done) {
            read(untilEnd, out);
        }
    }

    /**
     * Does one step: in GET_DATA it consumes input for the expected command; after a final reply,
     * action is NO_ACTION, and the next call sets done, which stops process().
     */
    public void read(InputStream in, OutputStream out) throws IOException {
        if (action == Action.GET_DATA) {
            switch (readIndex) {
                case  ATZ:
                    readATZ(in, out);
                    break;
                case ATE0:
                    readATE0(in, out);
                    break;
                case ATV0X0:
                    readATV0X0(in, out);
                    break;
                case ATDT:
                    readATDT(in, out);
                    break;
                case HELLO:
                    readHELLO(in, out);
                    break;
                case DATALENGTH:
                    readDataLength(in);
                    break;
                case DATA:
                    readData(in, out);
                    break;
                case PLUSPLUSPLUS:
                    readPLUSPLUSPLUS(in, out);
                    break;
                case ATH:
                    readATH(in, out);
                    break;
                default:
                    break;
            }
        } else if (action == Action.NO_ACTION) {
            done = true;
        }
    }

    private void write(OutputStream out) throws IOException {
        switch (action) {
            case ATZRESPONSE:
                writeATZ(out);
                break;
            case ATE0RESPONSE:
                writeATE0(out);
                break;
            case ATV0X0RESPONSE:
                writeATV0X0(out);
                break;
            case ATDTRESPONSE:
                writeATDT(out);
                break;
            case HELLORESPONSE:
                writeHELLO(out);
                break;
            case DATARESPONSE:
                writeData(out);
                break;
            case PLUSPLUSPLUSRESPONSE:
                writePLUSPLUSPLUS(out);
                break;
            case ATHRESPONSE:
                writeATH(out);
                break;
            default:
                break;
        }
    }

    /**
     * Collects bytes until a newline, then checks whether the collected line starts with ATZ, so
     * trailing carriage returns do not matter; the other command readers follow the same pattern.
     */
    private void readATZ(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("ATZ"))) {
            log.info("Got ATZ command");
            action = Action.ATZRESPONSE;
            write(out);
            historyData.reset();
        }
    }

    /**
     * Sends a single reply byte, switches back to reading and advances to ATE0; each write method
     * likewise both answers and moves the state on.
     */
    private void writeATZ(OutputStream out) throws IOException {
        out.write('K');
        log.info("Responded to ATZ command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.ATE0;
    }

    private void readATE0(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("ATE0"))) {
            log.info("Got ATE0 command");
            action = Action.ATE0RESPONSE;
            write(out);
            historyData.reset();
        }
    }

    private void writeATE0(OutputStream out) throws IOException {
        out.write('K');
        log.info("Responded ATE0 command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.ATV0X0;
    }

    private void readATV0X0(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("ATV0X0"))) {
            log.info("Got ATV0X0 command");
            action = Action.ATV0X0RESPONSE;
            write(out);
            historyData.reset();
        }
    }

    private void writeATV0X0(OutputStream out) throws IOException {
        out.write('0');
        log.info("Responded ATV0X0 command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.ATDT;
    }

    private void readATDT(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("ATDT"))) {
            log.info("Got ATDT command");
            action = Action.ATDTRESPONSE;
            write(out);
            historyData.reset();
        }
    }

    private void writeATDT(OutputStream out) throws IOException {
        out.write('1');
        log.info("Responded ATDT command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.HELLO;
    }

    private void readHELLO(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("Hello 0815"))) {
            log.info("Got HELLO command");
            action = Action.HELLORESPONSE;
            write(out);
            historyData.clear();
        }
    }

    private void writeHELLO(OutputStream out) throws IOException {
        out.write('#');
        log.info("Responded to HELLO command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.DATALENGTH;
    }

    /**
     * No newline is awaited here: the length bytes arrive first, and the block is complete once
     * the text "tms " appears in the buffer. A 0xff 0xff prefix marks a 32-bit little-endian
     * length in the next four bytes; otherwise the first two bytes are a 16-bit little-endian
     * length.
     */
    private void readDataLength(InputStream in) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if ((new String(historyData.bytes()).contains("tms "))) {
            log.info("Got DATALENGTH command");
            byte[] lenBytes = historyData.bytes();
            if (lenBytes[0] == (byte) 0xff && lenBytes[1] == (byte) 0xff) {
                dataLen = (lenBytes[2] & 0xff) +
                           ((lenBytes[3] & 0xff) << 8) +
                           ((lenBytes[4] & 0xff) << 16) +
                           ((lenBytes[5] & 0xff) << 24);
            } else {
                // Example: leading bytes 0x10 0x27 give 10000, so dataLen becomes 9996 after the
                // subtraction below; ff ff 40 42 0f 00 would instead give 1000000 and then 999996.
                dataLen = (lenBytes[0] & 0xff) +
                          ((lenBytes[1] & 0xff) << (1 * 8));
            }

            // The payload read next is 4 bytes shorter than the decoded value; a result of zero or
            // less leaves ecgData null.
            dataLen = dataLen - 4;
            log.info("Data Length is: " + dataLen);
            if (dataLen > 0) {
                ecgData = new ByteArray(dataLen);
            }
            readIndex = ReadIndex.DATA;
            historyData.reset();
        }
    }

    /**
     * Reads exactly dataLen bytes, then two more that are discarded, before validating. Through
     * process(), end of stream throws, so the -1 branch only matters for direct callers of read().
     */
    private void readData(InputStream in, OutputStream out) throws IOException {
        log.info("****START ECG DATA READ****");
        int byt;
        boolean eof = false;
        while (ecgData != null && ecgData.size() < dataLen && !eof) {
            byt = in.read();
            if (byt != -1) {
                ecgData.append(ByteUtils.toByte(byt));
            } else {
                eof = true;
            }
        }

        in.read();
        in.read();

        log.info("Done reading, check size.");
        // Parsing and checksums only run on a full payload; any earlier failure leaves dataOk
        // false.
        if (ecgData != null && ecgData.size() == dataLen) {
            log.info("Data size ok, parse ECG Data");
            if (parseECGData()) {
                log.info("Data parsed, do checksum.");
                dataOk = checksum();
            }
        }
        // A reply byte is written on every path, success or not.
        action = Action.DATARESPONSE;
        write(out);
        historyData.clear();
    }

    /**
     * On success the exchange continues to the +++ and ATH hangup; on error, action becomes
     * NO_ACTION and the next read() ends the session without waiting for them.
     */
    private void writeData(OutputStream out) throws IOException {
        if (dataOk) {
            out.write(0x81);
            log.info("Respond to DATA -- SUCCESS");
            action = Action.GET_DATA;
            readIndex = ReadIndex.PLUSPLUSPLUS;
        } else {
            out.write(0x83);
            log.info("Respond to DATA -- ERROR");
            action = Action.NO_ACTION;
        }
    }

    /**
     * The line only counts as the +++ command once a newline follows it.
     */
    private void readPLUSPLUSPLUS(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        String command = (new String(historyData.bytes()));
        if (byt == '\n' && command.startsWith("+++")) {
            action = Action.PLUSPLUSPLUSRESPONSE;
            log.info("Got +++ command");
            write(out);
            historyData.reset();
        }
    }

    private void writePLUSPLUSPLUS(OutputStream out) throws IOException {
        out.write('0');
        log.info("Respond to +++ command");
        action = Action.GET_DATA;
        readIndex = ReadIndex.ATH;
    }

    private void readATH(InputStream in, OutputStream out) throws IOException {
        int byt = in.read();
        historyData.append(ByteUtils.toByte(byt));
        if (byt == '\n' && (new String(historyData.bytes()).startsWith("ATH"))) {
            log.info("Got ATH command");
            action = Action.ATHRESPONSE;
            write(out);
            historyData.reset();
        }
    }

    /**
     * Last reply of a successful session; the next read() call sets done.
     */
    private void writeATH(OutputStream out) throws IOException {
        out.write('0');
        log.info("Respond to ATH command -- DONE!");
        action = Action.NO_ACTION;
    }

    private int getNumReadings() {
        return readings.size();
    }

    /**
     * Splits the payload, which holds all headers back to back followed by all data blocks in the
     * same order. The first pass counts readings by subtracting each header's size and its file
     * length (bytes 24-25 of that header) from the total until nothing is left. The second pass
     * slices the headers, and the third slices the data blocks. Returns false and clears readings
     * on an unsupported device type or on a length that runs past the payload.
     */
    private boolean parseECGData() {
        int len = 0;
        int ok;
        byte[] datacount = ecgData.bytes();
        int i = 0;

        len = dataLen;
        ok = 0;

        log.info("ECG Type is: " + (int) datacount[0]);

        // Only the first header's device type is checked here, against the same two values as the
        // header class constants.
        if ((datacount[0] == 0x32) || (datacount[0] == 0x33)) {
            do {
                if (i + VitaPhoneECG100BTHeader.HEADER_SIZE > datacount.length) {
                    log.error("ECG header exceeds received data length.");
                    readings.clear();
                    return false;
                }
                int ecgFileLen = (ByteUtils.unsigned(datacount[24 + i]) +
                         (ByteUtils.unsigned(datacount[25 + i]) << 8));
                log.info("ecgfilelen: " + ecgFileLen);

                // Example: dataLen 1976 with file lengths 1000 and 500 gives 1976-1000-238 = 738,
                // then 738-500-238 = 0, so the loop stops after two readings.
                len = len - (ByteUtils.unsigned(datacount[24 + i]) +
                        (ByteUtils.unsigned(datacount[25 + i]) << 8)) -
                      VitaPhoneECG100BTHeader.HEADER_SIZE;
                i += VitaPhoneECG100BTHeader.HEADER_SIZE;
                readings.add(new VitaPhoneECG100BTReading());
                log.info("Len: " + len);

            } while (len > 0);

            log.info("Number of readings: " + getNumReadings());

            for (i = 0; i < getNumReadings(); i++) {
                int headerStartIdx = (i * VitaPhoneECG100BTHeader.HEADER_SIZE);
                readings.get(i).setHeader(
                  ArrayUtils.subarray(datacount, headerStartIdx, headerStartIdx + VitaPhoneECG100BTHeader.HEADER_SIZE)
                );
            }

            // Data blocks start right after the last header; with two readings, the first block
            // starts at 476.
            len = (getNumReadings() * VitaPhoneECG100BTHeader.HEADER_SIZE);

            for (i = 0; i < getNumReadings(); i++) {
                VitaPhoneECG100BTReading reading = readings.get(i);
                int dataStartIdx = len;
                int dataEndIdx = (len + reading.getHeader().getEcgFileLength());
                // ArrayUtils.subarray would silently clip an end past the array, so this check
                // turns an oversized file length into a failed parse instead of a short data
                // block.
                if (dataEndIdx > datacount.length) {
                    log.error("ECG file length exceeds received data length.");
                    readings.clear();
                    return false;
                }
                reading.setData(
                        ArrayUtils.subarray(datacount, dataStartIdx, dataEndIdx)
                );
                len = (len + reading.getHeader().getEcgFileLength());
            }
            ok = 1;
        } else {
            log.error("Invalid ECG Type, 100BT and 300BT are the only support types.");
        }
        return (ok != 0);
    }

    /**
     * Checks readings in order and stops at the first failure, clearing all of them; an empty list
     * passes.
     */
    private boolean checksum() {
        boolean checkSumOk = true;
        int readingCount = 1;
        for (Iterator<VitaPhoneECG100BTReading> iterator = readings.iterator(); iterator.hasNext(); ) {
            log.info("Check sum for reading: " + readingCount);
            readingCount++;
            if (!iterator.next().checksum()) {
                readings.clear();
                checkSumOk = false;
                break;
            }
        }
        return checkSumOk;
    }
}
