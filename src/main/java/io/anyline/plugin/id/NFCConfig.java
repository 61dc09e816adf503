package io.anyline.plugin.id;

import android.nfc.tech.IsoDep;

import io.anyline.nfc.Reader;
import io.anyline.nfc.TagProvider;

/**
 * What reading a passport's chip needs: the document number, date of birth and date of expiry
 * (YYMMDD) that open it, and the chip the app found ({@link TagProvider}).
 */
public class NFCConfig {

    /**
     * File identifiers passed to readFile.
     */
    static final int DATA_GROUP_1 = 0x0101;
    static final int DATA_GROUP_2 = 0x0102;
    static final int SOD = 0x011D;

    private final String documentNumber;
    private final String dateOfBirth;
    private final String dateOfExpiry;
    private Reader.AbstractReader reader;

    /**
     * The values are stored as given; no format is checked here.
     */
    public NFCConfig(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    /** A reader of the chip the app found, or null when there is none. */
    public Reader.AbstractReader getAbstractReader() {
        IsoDep isoDep = TagProvider.getIsoDep();
        // Each call builds a new reader and replaces the last one; the read methods use whichever
        // was built last.
        reader = isoDep == null ? null : new Reader.BacReader(isoDep, documentNumber, dateOfBirth, dateOfExpiry);
        return reader;
    }

    public byte[] readDataGroup1() {
        // Null until getAbstractReader has found a chip, and likewise in the two reads below.
        return reader == null ? null : reader.readFile(DATA_GROUP_1);
    }

    public byte[] readDataGroup2() {
        return reader == null ? null : reader.readFile(DATA_GROUP_2);
    }

    public byte[] readSOD() {
        return reader == null ? null : reader.readFile(SOD);
    }
}
