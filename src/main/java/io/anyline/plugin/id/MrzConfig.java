package io.anyline.plugin.id;

/** Scans the machine-readable zone of passports and ID cards. */
public class MrzConfig extends IdConfig {

    /**
     * Both are off by default.
     */
    private boolean strictMode;
    private boolean cropAndTransformID;

    /** Check digits must all be right. */
    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /** The result's image is the document, cut out and straightened. */
    public boolean isCropAndTransformID() {
        return cropAndTransformID;
    }

    public void setCropAndTransformID(boolean cropAndTransformID) {
        this.cropAndTransformID = cropAndTransformID;
    }
}
