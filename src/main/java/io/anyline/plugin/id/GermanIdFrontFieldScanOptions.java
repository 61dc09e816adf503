package io.anyline.plugin.id;

/** The scan option of each field of a German ID card front; a field left null keeps the module's default. */
public class GermanIdFrontFieldScanOptions extends IDFieldScanOptions {

    /**
     * Each option is named after the card field it sets, as with "cardAccessNumber".
     */
    public FieldScanOption surname;
    public FieldScanOption givenNames;
    public FieldScanOption dateOfBirth;
    public FieldScanOption nationality;
    public FieldScanOption placeOfBirth;
    public FieldScanOption dateOfExpiry;
    public FieldScanOption documentNumber;
    public FieldScanOption cardAccessNumber;
}
