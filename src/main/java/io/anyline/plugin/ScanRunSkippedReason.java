package io.anyline.plugin;

/** Why a module skipped a frame: its code and text. */
public class ScanRunSkippedReason {

    private final int code;
    private final String text;

    /**
     * The engine's failure code and message, unchanged.
     */
    public ScanRunSkippedReason(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
