package io.anyline.plugin;

/** Hears what a plug-in's module reports while it scans. */
public interface ScanInfoListener {

    /**
     * Called for every info, in the order the listeners were added.
     */
    void onInfo(ScanInfo scanInfo);
}
