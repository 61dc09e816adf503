package io.anyline.plugin.document;

/** Where a document scan stands: previewing, taking the picture, detecting corners, transforming. */
public enum DocumentScanState {
    /**
     * PREVIEW is the start state, and the one that results, picture errors and finished corner
     * detection return to.
     */
    PREVIEW, PICTURE, CORNER_DETECTION, IMAGE_TRANSFORM
}
