package io.anyline.plugin.id;

/** The minimum confidence of each field of a driving licence. */
public class DrivingLicenseFieldConfidences extends IDFieldConfidences {

    /**
     * Field names are read by reflection: "surname" becomes "$surnameMinConfidence", and it is
     * also the JSON key.
     */
    public Integer surname;
    public Integer givenNames;
    public Integer dateOfBirth;
    public Integer placeOfBirth;
    public Integer dateOfIssue;
    public Integer dateOfExpiry;
    public Integer authority;
    public Integer documentNumber;
    public Integer categories;
}
