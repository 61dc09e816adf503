package at.bravalia.anyline.core;

/** Stand-in for the engine's error codes. */
public enum exception_error_codes {
    LicenseNotInitialized(1001),
    LicenseKeyInvalid(1002);

    private final int value;

    exception_error_codes(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
