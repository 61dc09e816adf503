package io.anyline.plugin;

/** A scan plug-in: it runs a scan module and reports what the module finds. */
public interface ScanPlugin {

    String getId();

    /**
     * May throw a RuntimeException when the engine refuses the licence.
     */
    void start();

    void stop();
}
