package io.anyline.plugin.id;

/** The scan option of each field of a driving licence; a field left null keeps the module's default. */
public class DrivingLicenseFieldScanOptions extends IDFieldScanOptions {

    /**
     * Each option is named after the licence field it sets, as with "documentNumber".
     */
    public FieldScanOption surname;
    public FieldScanOption givenNames;
    public FieldScanOption dateOfBirth;
    public FieldScanOption placeOfBirth;
    public FieldScanOption dateOfIssue;
    public FieldScanOption dateOfExpiry;
    public FieldScanOption authority;
    public FieldScanOption documentNumber;
    public FieldScanOption categories;
}
