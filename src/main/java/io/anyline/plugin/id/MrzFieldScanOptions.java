package io.anyline.plugin.id;

/** The scan option of each field of a machine-readable zone; a field left null keeps the module's default. */
public class MrzFieldScanOptions extends IDFieldScanOptions {

    /**
     * Each option is named after the zone field it sets, as with "personalNumber".
     */
    public FieldScanOption documentType;
    public FieldScanOption documentNumber;
    public FieldScanOption surname;
    public FieldScanOption givenNames;
    public FieldScanOption dateOfBirth;
    public FieldScanOption dateOfExpiry;
    public FieldScanOption sex;
    public FieldScanOption nationality;
    public FieldScanOption issuingCountry;
    public FieldScanOption personalNumber;
}
