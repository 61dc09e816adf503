/*
 * Runs a set of scan view plugins one after another, tracking the active one by its position in
 * currentIndex. start or startWithId clears the stored results and starts a single plugin. Each
 * result passed to fireOnPluginResult is stored under its plugin id, stops the active plugin and
 * starts the next one in the map's iteration order, and listeners are told about the new cutout
 * and feedback config. The id, cutout, config and delay getters all read from the plugin at
 * currentIndex.
 */
package io.anyline.view;

import io.anyline.plugin.ScanResult;

import java.util.ArrayList;

public class SerialScanViewComposite extends AbstractScanViewPluginComposite {

    /**
     * Position of the active plugin in the iteration order of scanViewPlugins. It equals the
     * plugin count after the last plugin's result, and it is -1 after startWithId with an unknown
     * id.
     */
    private int currentIndex = 0;
    private boolean cancelOnResult = true;

    public SerialScanViewComposite(String resultId) {
        super(resultId);
    }

    @Override
    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    @Override
    public boolean getCancelOnResult() {
        return this.cancelOnResult;
    }

    /**
     * Returns the plugin at the given position, or null if the position is out of range.
     */
    private AbstractScanViewPlugin getPluginAt(int index) {
        // Positions follow the iteration order of the map's values, which matches the key order
        // startWithId uses to turn an id into a position; an index outside 0 to size-1 yields
        // null.
        AbstractScanViewPlugin currentPlugin = null;
        if (index >= 0 && index < scanViewPlugins.size()) {
            currentPlugin = (AbstractScanViewPlugin) scanViewPlugins.values().toArray()[index];
        }
        return currentPlugin;
    }

    @Override
    public String getId() {
        return getPluginAt(currentIndex).getId();
    }

    @Override
    protected void fireOnPluginResult(ScanResult scanResult) {
        super.fireOnPluginResult(scanResult);

        AbstractScanViewPlugin currentPlugin = getPluginAt(currentIndex);

        // Results are keyed by plugin id, so a second result from the same plugin replaces the
        // first.
        scanResults.put(scanResult.getPluginId(), scanResult);

        if (currentPlugin != null) {
            currentPlugin.stop();

            // The finished plugin's cutout is reported before currentIndex advances, because
            // getCutoutRect reads the plugin at currentIndex.
            notifyUIChangeListener(getCutoutRect(), currentPlugin.getId());

            currentIndex++;
            // After the last plugin's result, no further plugin is started and currentIndex stays
            // equal to the plugin count.
            if (currentIndex < scanViewPlugins.size()) {
                AbstractScanViewPlugin nextPlugin = getPluginAt(currentIndex);
                if (nextPlugin != null) {
                    nextPlugin.start();
                    notifyDelayListener();

                    notifyUIChangeListener(getCutoutRect());
                    notifyUIChangeListener(getScanViewPluginConfig().getVisualFeedbackConfig());
                }
            }
        }
    }

    @Override
    public void start() {
        // reset result storage
        scanResults.clear();

        // start with the first plugin
        currentIndex = 0;
        AbstractScanViewPlugin currentPlugin = getPluginAt(currentIndex);
        if (currentPlugin != null) {
            notifyDelayListener();
            // Listeners get the first plugin's config before it starts, since
            // getScanViewPluginConfig reads the plugin at index 0 set just above.
            notifyUIChangeListener(getScanViewPluginConfig());
            currentPlugin.start();
        }
    }

    /**
     * Start the SerialScanViewComposite with a given id.
     *
     * @param pluginId the id of the plugin at which the SerialScanViewComposite should start.
     */
    public void startWithId(String pluginId) {
        // reset result storage
        scanResults.clear();

        if (scanViewPlugins.containsKey(pluginId)) {
            // The id's position in the key set becomes the index. For keys a, b, c and id "b", the
            // chain starts at the second plugin, and its result moves the chain on to c.
            currentIndex = new ArrayList<String>(scanViewPlugins.keySet()).indexOf(pluginId);
        } else {
            currentIndex = -1;
        }

        // start the selected plugin
        AbstractScanViewPlugin currentPlugin = getPluginAt(currentIndex);
        notifyUIChangeListener(getCutoutRect());
        notifyUIChangeListener(getScanViewPluginConfig().getVisualFeedbackConfig());
        currentPlugin.start();
    }

    @Override
    public CutoutRect getCutoutRect() {
        // Looks up the plugin at currentIndex, then fetches it from the map again by its own id to
        // read the cutout; a null id gives a null cutout.
        return getPluginAt(currentIndex).getId() != null ? scanViewPlugins.get(getPluginAt(currentIndex).getId()).getCutoutRect() : null;
    }

    @Override
    public ScanViewPluginConfig getScanViewPluginConfig() {
        return getPluginAt(currentIndex).getId() != null ? scanViewPlugins.get(getPluginAt(currentIndex).getId()).getScanViewPluginConfig() : null;
    }

    @Override
    public void setDelayScanTime() {
        scanViewPlugins.get(getPluginAt(currentIndex).getId()).getScanPlugin().setDelayScanTime(getScanViewPluginConfig().getDelayStartScanTime());
    }
}
