/*
 * Groups several scan view plugins under one id and presents them to callers as a single plugin.
 * Each added child receives the composite's image provider and its three shared internal
 * listeners, so every child result, info and skipped-run event flows back into the composite. Info
 * and skipped-run events are forwarded straight to the composite's own listeners, while results
 * are stored per plugin id and combined into one result once the stored count matches the child
 * count. Start, stop and cutout sizing are applied to children in insertion order; stop also
 * discards stored results.
 */
package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.ImageProvider;

import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanPlugin;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;
import io.anyline.plugin.ScanRunSkippedReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AbstractScanViewPluginComposite extends AbstractBaseScanViewPlugin {
    private static final String TAG = AbstractScanViewPluginComposite.class.getSimpleName();
    /**
     * Keyed by each child's getId(); the LinkedHashMap keeps insertion order, which sets the order
     * in which children are started, stopped and sized.
     */
    public LinkedHashMap<String, AbstractScanViewPlugin> scanViewPlugins = new LinkedHashMap<>();
    /**
     * Holds the latest result per plugin id, so a repeated result from the same plugin overwrites
     * the earlier one and counts only once toward completion.
     */
    protected LinkedHashMap<String, ScanResult> scanResults = new LinkedHashMap<>();
    protected ImageProvider imageProvider;

    /**
     * One listener instance is shared by all children, which lets remove detach it from a child by
     * identity.
     */
    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onResult(ScanResult scanResult) {
            fireOnPluginResult(scanResult);
        }
    };

    private ScanInfoListener scanInfoListener = new ScanInfoListener() {
        @Override
        public void onInfo(ScanInfo scanInfo) {
            fireOnPluginInfo(scanInfo);
        }
    };

    private ScanRunSkippedListener scanRunSkippedListener = new ScanRunSkippedListener() {
        @Override
        public void onRunSkipped(ScanRunSkippedReason scanRunSkippedReason) {
            fireOnPluginScanRunSkipped(scanRunSkippedReason);
        }
    };
    protected final List<ScanResultListener> resultListeners = new ArrayList<>();
    protected final List<ScanInfoListener> infoListeners = new ArrayList<>();
    protected final List<ScanRunSkippedListener> runSkippedListeners = new ArrayList<>();
    protected String id;

    public AbstractScanViewPluginComposite(String idString) {
        super();
        this.id = idString;
    }

    @Override
    public String getId() {
        return id;
    }

    public void add(AbstractScanViewPlugin scanViewPlugin) {
        synchronized (scanViewPlugin) {
            // A child added before any provider is set gets it later through the loop in
            // setImageProvider; one added afterwards gets it here.
            if (getImageProvider() != null) {
                scanViewPlugin.setImageProvider(getImageProvider());
            }
            scanViewPlugins.put(scanViewPlugin.getId(), scanViewPlugin);
            // Caches the child's config in the field that calcCutOutAndImageCropBounds reads when
            // building each child's cutout.
            scanViewPlugin.scanViewPluginConfig = scanViewPlugin.getScanViewPluginConfig();
            scanViewPlugin.addScanResultListener(scanResultListener);
            scanViewPlugin.addScanInfoListener(scanInfoListener);
            scanViewPlugin.addScanRunSkippedListener(scanRunSkippedListener);
        }
    }

    public void remove(ScanPlugin scanPlugin) {
        // Also drops that plugin's stored result so it no longer counts toward completion; with
        // three children and two stored results, removing the third leaves 2 of 2, but the
        // combined result is only built when the next result arrives.
        AbstractScanViewPlugin abstractScanViewPlugin = scanViewPlugins.remove(scanPlugin.getId());
        scanResults.remove(scanPlugin.getId());

        if (abstractScanViewPlugin != null) {
            abstractScanViewPlugin.removeScanResultListener(scanResultListener);
            abstractScanViewPlugin.removeScanInfoListener(scanInfoListener);
            abstractScanViewPlugin.removeScanRunSkippedListener(scanRunSkippedListener);
        }
    }

    @Override
    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
        for (AbstractScanViewPlugin scanViewPlugin : scanViewPlugins.values()) {
            scanViewPlugin.setImageProvider(imageProvider);
        }
    }

    public ImageProvider getImageProvider() {
        return this.imageProvider;
    }

    @Override
    public void start() {
        for (AbstractScanViewPlugin scanViewPlugin : scanViewPlugins.values()) {
            scanViewPlugin.start();
        }
    }

    @Override
    public void stop() {
        for (AbstractScanViewPlugin scanViewPlugin : scanViewPlugins.values()) {
            scanViewPlugin.stop();
        }
        // Clearing here means a later start collects results from zero again.
        scanResults.clear();
    }

    @Override
    public void addScanResultListener(ScanResultListener resultListener) {
        // Duplicate registrations are ignored, so each listener receives an event once.
        if (!resultListeners.contains(resultListener)) {
            resultListeners.add(resultListener);
        }
    }

    @Override
    public void removeScanResultListener(ScanResultListener resultListener) {
        resultListeners.remove(resultListener);
    }

    @Override
    public void addScanInfoListener(ScanInfoListener infoListener) {
        if (!infoListeners.contains(infoListener)) {
            infoListeners.add(infoListener);
        }
    }

    @Override
    public void removeScanInfoListener(ScanInfoListener infoListener) {
        infoListeners.remove(infoListener);
    }

    @Override
    public void addScanRunSkippedListener(ScanRunSkippedListener runSkippedListener) {
        if (!runSkippedListeners.contains(runSkippedListener)) {
            runSkippedListeners.add(runSkippedListener);
        }
    }

    @Override
    public void removeScanRunSkippedListener(ScanRunSkippedListener runSkippedListener) {
        runSkippedListeners.remove(runSkippedListener);
    }

    @Override
    public void addUIConfigChangedListener(UIChangeListener uiChangeListener) {
        if (!uiChangeListeners.contains(uiChangeListener)) {
            uiChangeListeners.add(uiChangeListener);
        }
    }

    @Override
    public void removeUIConfigChangedListener(UIChangeListener uiChangeListener) {
        if (uiChangeListeners.contains(uiChangeListener)) {
            uiChangeListeners.remove(uiChangeListener);
        }
    }

    @Override
    protected CutoutRect getCutoutRect() {
        // The composite has no cutout of its own; each child gets its own in
        // calcCutOutAndImageCropBounds.
        return null;
    }

    @Override
    public void calcCutOutAndImageCropBounds(Context context, int frameWidth, int frameHeight, int visibleViewWidth, int visibleViewHeight, float scale) {
        for (AbstractScanViewPlugin scanViewPlugin : scanViewPlugins.values()) {
            // A new CutoutRect is built on every call, so each child's cutout follows the latest
            // frame and view sizes passed in.
            scanViewPlugin.cutoutRect = new CutoutRect(context, scanViewPlugin.scanViewPluginConfig.getCutoutConfig());
            scanViewPlugin.cutoutRect.calcCutOutAndImageCropBounds(frameWidth, frameHeight, visibleViewWidth, visibleViewHeight, scale);
        }
    }

    @Override
    public void setCancelOnResult(boolean cancelOnResult) {

    }

    @Override
    public boolean getCancelOnResult() {
        return false;
    }

    @Override
    public void setCancelOnResult() {

    }

    @Override
    public void setDelayScanTime() {

    }

    protected void fireOnPluginInfo(ScanInfo scanInfo) {
        for (ScanInfoListener infoListener : infoListeners) {
            infoListener.onInfo(scanInfo);
        }
    }

    protected void fireOnPluginScanRunSkipped(ScanRunSkippedReason runSkippedReason) {
        for (ScanRunSkippedListener runSkippedListener : runSkippedListeners) {
            runSkippedListener.onRunSkipped(runSkippedReason);
        }
    }

    protected void fireOnPluginResult(ScanResult scanResult) {
        // Storing before the check lets the result that completes the set count itself.
        addResult(scanResult);
        if (!isFinalResult(scanResult)) {
            return;
        }

        // Example with children A and B: A's result stores 1 of 2 and returns; B's makes 2 of 2,
        // so the list holds both results in the order each plugin id first reported. The stored
        // map is not cleared here, so any later child result fires a combined result again with
        // the updated entry.
        List<ScanResult> resultList = new ArrayList<>();
        resultList.addAll(scanResults.values());
        // The combined result carries the composite's id and the sub-result list, with its other
        // fields null.
        ScanResult finalScanResult = new ScanResult(this.getId(), null, null, null, null, resultList);
        for (ScanResultListener scanResultListener : resultListeners) {
            scanResultListener.onResult(finalScanResult);
        }
    }

    protected void addResult(ScanResult scanResult) {
        scanResults.put(scanResult.getPluginId(), scanResult);
    }

    protected boolean isFinalResult(ScanResult scanResult) {
        // The argument is not inspected; only the number of stored results is compared with the
        // number of children.
        return scanResults.size() == scanViewPlugins.size();
    }

}
