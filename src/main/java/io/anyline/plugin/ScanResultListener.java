package io.anyline.plugin;

/** Hears a plug-in's results. */
public interface ScanResultListener<T extends ScanResult> {

    /**
     * With cancel on result, called after the engine has stopped.
     */
    void onResult(T result);
}
