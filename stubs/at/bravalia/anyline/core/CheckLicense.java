package at.bravalia.anyline.core;

/**
 * Stand-in for the engine's licence check. The real check verifies a signed key; no key is
 * accepted here: every key is refused, no feature is enabled, and the licence never counts as
 * checked, so the watermark stays and nothing starts behind the check.
 */
public final class CheckLicense {

    private static final CheckLicense INSTANCE = new CheckLicense();

    private CheckLicense() {
    }

    public static CheckLicense getInstance() {
        return INSTANCE;
    }

    public void checkLicense(String licenseKey) throws ArgumentException {
        throw new ArgumentException("licence key refused");
    }

    public static void checkScope(String licenseKey, String scope) throws LicenseException {
        throw new LicenseException(exception_error_codes.LicenseKeyInvalid.swigValue(),
                "licence key refused for " + scope);
    }

    public boolean wasChecked() {
        return false;
    }

    public boolean showWatermark() {
        return true;
    }

    public boolean showPopUp() {
        return false;
    }

    public boolean isFeatureEnabled(String feature) throws LicenseException {
        return false;
    }

    public boolean isFeatureEnabled(String module, String feature) throws LicenseException {
        return false;
    }

    public boolean isFeatureEnabled(String module, String feature, String value) throws LicenseException {
        return false;
    }
}
