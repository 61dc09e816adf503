package io.anyline.plugin.id;

import at.bravalia.anyline.models.AnylineRawResult;

/** A driving licence as the module read it. */
public class DrivingLicenseIdentification extends ID {

    public DrivingLicenseIdentification(AnylineRawResult fields) {
        super(fields);
    }

    public String getDocumentNumber() {
        // The field as read by the module; it is not checked here.
        return getField("documentNumber");
    }
}
