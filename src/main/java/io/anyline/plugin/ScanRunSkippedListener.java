package io.anyline.plugin;

/** Hears why a plug-in's module skipped a frame. */
public interface ScanRunSkippedListener {

    /**
     * Called once for each skipped frame, in the order the listeners were added.
     */
    void onRunSkipped(ScanRunSkippedReason reason);
}
