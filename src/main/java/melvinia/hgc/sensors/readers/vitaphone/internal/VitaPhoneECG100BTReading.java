/*
 * Pairs one parsed header with the ECG data bytes that follow it. setHeader must run before
 * checksum() or getCompleteData, which both read the header.
 */
package melvinia.hgc.sensors.readers.vitaphone.internal;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitaPhoneECG100BTReading {
    private static final Logger log = LoggerFactory.getLogger(VitaPhoneECG100BTReading.class);

    private VitaPhoneECG100BTHeader header;

    private byte[] data;

    public void setHeader(byte[] bytes) {
        header = new VitaPhoneECG100BTHeader(bytes);
    }

    public VitaPhoneECG100BTHeader getHeader() {
        return header;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The header CRC is checked first; only if it passes is the data CRC computed over
     * getEcgFileLength bytes with a fixed seed, so data must be at least that long.
     */
    public boolean checksum() {
        boolean checksumOk = true;

        checksumOk = header.checksum();

        if (checksumOk) {
            int dataCRC = VitaPhoneUtils.calcCRC(0xd00f, data, header.getEcgFileLength());
            checksumOk = (dataCRC == header.getDataCRC());
            if (!checksumOk) {
                log.error("Data Checksum error - Calculated CRC: " + dataCRC + " Data CRC: " + header.getDataCRC());
            }
        } else {
            log.error("Header Checksum error - Calculated CRC: " + header.getCalculatedCRC() + " Header CRC: " + header.getHeaderCRC());
        }

        return checksumOk;
    }

    /**
     * Rebuilds the raw recording as header bytes followed by data, in a new array.
     */
    public byte[] getCompleteData() {
        return ArrayUtils.addAll(header.getOriginalBytes(), data);
    }
}
