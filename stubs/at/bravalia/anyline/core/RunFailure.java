package at.bravalia.anyline.core;

/** Stand-in for the engine's report of a skipped run: its code and message. */
public class RunFailure {

    private final int code;
    private final String message;

    public RunFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
