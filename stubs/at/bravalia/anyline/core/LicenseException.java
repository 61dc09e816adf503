package at.bravalia.anyline.core;

/** Stand-in for the engine's licence error. */
public class LicenseException extends Exception {

    private final String reason;

    public LicenseException(int code, String reason) {
        super(reason);
        this.reason = reason;
    }

    public String reason() {
        return reason;
    }
}
