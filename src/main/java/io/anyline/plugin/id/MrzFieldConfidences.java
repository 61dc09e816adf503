package io.anyline.plugin.id;

/** The minimum confidence of each field of a machine-readable zone. */
public class MrzFieldConfidences extends IDFieldConfidences {

    /**
     * Field names are read by reflection and must match the JSON keys and start variables.
     */
    public Integer documentType;
    public Integer documentNumber;
    public Integer surname;
    public Integer givenNames;
    public Integer dateOfBirth;
    public Integer dateOfExpiry;
    public Integer sex;
    public Integer nationality;
    public Integer issuingCountry;
    public Integer personalNumber;
}
