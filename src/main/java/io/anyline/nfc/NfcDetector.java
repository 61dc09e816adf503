package io.anyline.nfc;

import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.LicenseException;

import io.anyline.nfc.NFC.DataGroup1;
import io.anyline.nfc.NFC.DataGroup2;
import io.anyline.nfc.NFC.NFCResult;
import io.anyline.nfc.NFC.SOD;
import io.anyline.nfc.Parser.DG1Parser;
import io.anyline.nfc.Parser.EFSODParser;
import io.anyline.nfc.Reader.AbstractReader;
import io.anyline.plugin.id.NFCConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for NFC detection. Instance of this class starts the the detection of the information. Requires
 * a handler to receive the callback when one of the tasks is finished.
 */
public class NfcDetector {

    private NfcDetectionHandler handler;

    private String documentNumber;
    private String dateOfBirth;
    private String dateOfExpiry;

    private DataGroup1 dataGroup1;
    private DataGroup2 dataGroup2;
    private SOD sod;

    private NFCResult nfcResult;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private byte[] dg1Bytes = null;
    private byte[] sodBytes = null;
    private byte[] dg2Bytes = null;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("anylineCore");
    }

    public interface NfcDetectionHandler {
        /**
         * Callback for retrieving the NFC Datagroup 1 information.
         *
         * @see DataGroup1
         */
        void onDg1Success(DataGroup1 dg1);

        /**
         * Callback for retrieving the NFC Datagroup 2 information.
         *
         * @see DataGroup2
         */
        void onDg2Success(DataGroup2 dg2);

        /**
         * Callback for retrieving the NFC SOD information.
         *
         * @see SOD
         */
        void onSODSuccess(SOD sod);

        /**
         * Callback for retrieving the complete NFC information.
         *
         * @see NFCResult
         */
        void onNfcSuccess(NFCResult nfcResult);

        /**
         * Callback for indicating NFC failures
         */
        void onNfcFailure(String failure);
    }

    /**
     * Constructor
     *
     * @throws LicenseException if the license key does not cover the NFC scope
     */
    public NfcDetector(NfcDetectionHandler handler, String licenseKey) throws LicenseException {
        CheckLicense.checkScope(licenseKey, "NFC");
        this.handler = handler;
    }

    /**
     * Helper method for reading all DataGroups.
     */
    public void startNfcDetection(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        if (this.documentNumber != null && this.dateOfBirth != null && this.dateOfExpiry != null) {
            executor.execute(readTask);
        }
    }

    /**
     * Helper method for reading all DataGroups.
     */
    private Runnable readTask = new Runnable() {
        @Override
        public void run() {
            dataGroup1 = null;
            dataGroup2 = null;
            sod = null;
            NFCConfig nfcConfig = new NFCConfig(documentNumber, dateOfBirth, dateOfExpiry);
            AbstractReader reader = nfcConfig.getAbstractReader();
            if (reader != null) {
                if (reader.initSession()) {
                    dg1Bytes = nfcConfig.readDataGroup1();
                    if (dg1Bytes != null) {
                        DG1Parser dg1Parser = new DG1Parser(dg1Bytes);
                        DataGroup1 dataGroup1Parsed = new DataGroup1();
                        dataGroup1Parsed.setDocumentType(dg1Parser.getDocumentCode());
                        dataGroup1Parsed.setIssuingStateCode(dg1Parser.getIssuingStateCode());
                        dataGroup1Parsed.setDocumentNumber(dg1Parser.getDocumentNumber());
                        dataGroup1Parsed.setDateOfExpiry(formatDate(dg1Parser.getDateOfExpiry(), 2000));
                        dataGroup1Parsed.setGender(dg1Parser.getGender());
                        dataGroup1Parsed.setNationality(dg1Parser.getNationalityCode());
                        dataGroup1Parsed.setLastName(dg1Parser.getSurname());
                        dataGroup1Parsed.setFirstName(dg1Parser.getGivenNames());
                        dataGroup1Parsed.setDateOfBirth(formatDate(dg1Parser.getDateOfBirth(), 1918));
                        dataGroup1 = dataGroup1Parsed;
                        handler.onDg1Success(dataGroup1);
                    } else {
                        handler.onNfcFailure("Error obtaining DG1. Please try to rescan");
                    }
                    sodBytes = nfcConfig.readSOD();
                    if (sodBytes != null) {
                        EFSODParser sodParser = new EFSODParser(sodBytes);
                        SOD sodParsed = new SOD();
                        sodParsed.setIssuerCountry(sodParser.getIssuerCountry());
                        sodParsed.setIssuerCertificationAuthority(sodParser.getIssuerCertificationAuthority());
                        sodParsed.setIssuerOrganization(sodParser.getIssuerOrganization());
                        sodParsed.setIssuerOrganizationalUnit(sodParser.getIssuerOrganizationalUnit());
                        sodParsed.setSignatureAlgorithm(sodParser.getSignatureAlgorithm());
                        sodParsed.setLdsHashAlgorithm(sodParser.getLdsHashAlgorithm());
                        sodParsed.setValidFromString(sodParser.getValidFromString());
                        sodParsed.setValidUntilString(sodParser.getValidUntilString());
                        sod = sodParsed;
                        handler.onSODSuccess(sod);
                    } else {
                        handler.onNfcFailure("Error obtaining SOD. Please try to rescan");
                    }
                    dg2Bytes = nfcConfig.readDataGroup2();
                    if (dg2Bytes != null) {
                        dataGroup2 = new DataGroup2(dg2Bytes);
                        handler.onDg2Success(dataGroup2);
                    } else {
                        handler.onNfcFailure("Error obtaining DG2. Please try to rescan");
                    }
                }
            }

            // dg1, dg2 and the sod have all been read
            if (dataGroup1 != null && dataGroup2 != null && sod != null) {
                nfcResult = new NFCResult(dataGroup1, dataGroup2, sod);
                handler.onNfcSuccess(nfcResult);
            }
            TagProvider.closeTag();
        }
    };


    /**
     * Helper method for date formatting.
     *
     * @return The converted date, empty string if not able to convert date
     */
    private static String formatDate(String dateString, int startYear) {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("");
        sdf.set2DigitYearStart(new GregorianCalendar(startYear, Calendar.FEBRUARY, 1).getTime());

        try {
            Date date = sdf.parse(dateString);
            result = SimpleDateFormat.getDateInstance().format(date);
        } catch (Exception e) {
            //Continues if format error, it's fine
        }
        return result;
    }

    /**
     * Force stop the detection process if it is still running. Note that the executor is shut down,
     * so subsequent calls to {@link #startNfcDetection(String, String, String)} are rejected.
     */
    public void cancelDetection() {
        executor.shutdownNow();
    }
}
