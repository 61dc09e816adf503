/*
 * Describes one license feature by a module id, a feature name and an optional value, with omitted
 * parts set to empty strings. checkFeatureEnabled chooses between the global, per-module and
 * per-value license checks according to which fields are empty. It reports either a disabled
 * feature or a licensing error as an unchecked RuntimeException.
 */
package io.anyline.util;

import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.LicenseException;

public class LicenseFeature {
    private static final String TAG = LicenseFeature.class.getSimpleName();
    public final String moduleIdentifier;
    public final String featureName;
    public final String featureValue;

    public LicenseFeature(String identifier) {
        this.featureName = identifier;
        this.featureValue = "";
        this.moduleIdentifier = "";
    }

    public LicenseFeature(String moduleId, String identifier) {
        this.featureName = identifier;
        this.featureValue = "";
        this.moduleIdentifier = moduleId;
    }

    public LicenseFeature(String moduleId, String identifier, String value) {
        this.featureName = identifier;
        this.featureValue = value;
        this.moduleIdentifier = moduleId;
    }

    public void checkFeatureEnabled() {
        try {
            boolean featureEnabled;
            // An empty module id selects the global check, which uses only featureName and ignores
            // featureValue. A null module id is not equal to "", so it falls through to the module
            // checks.
            if ("".equals(moduleIdentifier)){ //global license support
                featureEnabled = CheckLicense.getInstance().isFeatureEnabled(featureName);
            }else if("".equals(featureValue)) {
                featureEnabled = CheckLicense.getInstance().isFeatureEnabled(moduleIdentifier, featureName);
            } else {
                featureEnabled = CheckLicense.getInstance().isFeatureEnabled(moduleIdentifier, featureName, featureValue);
            }
            // A disabled feature stops the caller with an exception; nothing is returned.
            if (!featureEnabled) {
                throw new RuntimeException("Feature: " + featureName +" not enabled in your license");
            }
        } catch (LicenseException e) {
            // Only the LicenseException message is carried into the unchecked exception.
            throw new RuntimeException(e.getMessage());
        }
    }

}
