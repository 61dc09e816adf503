package io.anyline.plugin.id;

/**
 * What an ID scan looks for: per-field scan options and minimum confidences, an overall minimum
 * confidence (-1 while unset), and whether the holder's face is cut out of the image.
 */
public abstract class IdConfig {

    /**
     * -1 means no overall minimum was set.
     */
    private int minConfidence = -1;
    private boolean faceDetectionEnabled;
    /**
     * Both are null until set.
     */
    private IDFieldScanOptions idFieldScanOptions;
    private IDFieldConfidences idMinFieldConfidences;

    public int getMinConfidence() {
        return minConfidence;
    }

    public void setMinConfidence(int minConfidence) {
        this.minConfidence = minConfidence;
    }

    public boolean isFaceDetectionEnabled() {
        return faceDetectionEnabled;
    }

    /**
     * Off by default.
     */
    public void enableFaceDetection(boolean enabled) {
        this.faceDetectionEnabled = enabled;
    }

    public IDFieldScanOptions getIdFieldScanOptions() {
        return idFieldScanOptions;
    }

    public void setIdFieldScanOptions(IDFieldScanOptions idFieldScanOptions) {
        this.idFieldScanOptions = idFieldScanOptions;
    }

    public IDFieldConfidences getIdMinFieldConfidences() {
        return idMinFieldConfidences;
    }

    public void setIdMinFieldConfidences(IDFieldConfidences idMinFieldConfidences) {
        this.idMinFieldConfidences = idMinFieldConfidences;
    }
}
