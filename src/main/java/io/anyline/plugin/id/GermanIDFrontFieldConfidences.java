package io.anyline.plugin.id;

/** The minimum confidence of each field of a German ID card front. */
public class GermanIDFrontFieldConfidences extends IDFieldConfidences {

    /**
     * Field names are read by reflection and must match the JSON keys and start variables, such as
     * "$surnameMinConfidence".
     */
    public Integer surname;
    public Integer givenNames;
    public Integer dateOfBirth;
    public Integer nationality;
    public Integer placeOfBirth;
    public Integer dateOfExpiry;
    public Integer documentNumber;
    public Integer cardAccessNumber;
}
