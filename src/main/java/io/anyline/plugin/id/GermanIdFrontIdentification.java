package io.anyline.plugin.id;

import at.bravalia.anyline.models.AnylineRawResult;

/** The front of a German ID card as the module read it. */
public class GermanIdFrontIdentification extends ID {

    public GermanIdFrontIdentification(AnylineRawResult fields) {
        super(fields);
    }

    public String getCardAccessNumber() {
        // The field as read by the module; it is not checked here.
        return getField("cardAccessNumber");
    }
}
