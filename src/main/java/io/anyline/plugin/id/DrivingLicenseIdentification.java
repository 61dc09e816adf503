package io.anyline.plugin.id;

import at.bravalia.anyline.models.AnylineRawResult;

/** A driving licence as the module read it. */
public class DrivingLicenseIdentification extends ID {

    public DrivingLicenseIdentification(AnylineRawResult fields) {
        super(fields);
    }

    public String getSurname() {
        return getField("surname");
    }

    public String getGivenNames() {
        return getField("givenNames");
    }

    public String getDateOfBirth() {
        return getField("dateOfBirth");
    }

    public String getDocumentNumber() {
        return getField("documentNumber");
    }
}
