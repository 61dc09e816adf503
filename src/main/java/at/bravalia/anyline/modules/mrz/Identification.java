/*
 * Names the machine-readable zone fields by reading each one from the engine's result through
 * ID.getField under the engine's variable name. For example, getExpirationDate reads
 * "dateOfExpiry".
 */
package at.bravalia.anyline.modules.mrz;

import at.bravalia.anyline.models.AnylineRawResult;

import io.anyline.plugin.id.ID;

/** A passport or ID card's machine-readable zone as the module read it. */
public class Identification extends ID {

    public Identification(AnylineRawResult fields) {
        super(fields);
    }

    public String getDocumentType() {
        return getField("documentType");
    }

    public String getDocumentNumber() {
        return getField("documentNumber");
    }

    public String getExpirationDate() {
        return getField("dateOfExpiry");
    }

    public String getNationalityCountryCode() {
        return getField("nationality");
    }
}
