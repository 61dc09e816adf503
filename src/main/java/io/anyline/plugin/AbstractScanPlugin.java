package io.anyline.plugin;

import android.content.Context;

import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.core.AnylineController;
import at.bravalia.anyline.core.LicenseException;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineRawResult;
import at.bravalia.anyline.util.AssetUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one scan module on the engine: loads the module's assets and command file, hands the
 * engine its start variables and licence features, and turns what the engine reports into
 * results, infos and skipped runs for the listeners. The engine starts only behind the licence
 * check.
 */
public abstract class AbstractScanPlugin<T extends ScanResult> implements ScanPlugin, AnylineController.Delegate {

    protected final Context context;
    protected final String id;
    protected final AnylineController anylineController;
    protected AnylineImage currentImage;
    protected Integer currentConfidence;
    private ImageProvider imageProvider;
    /**
     * On by default, so the engine stops on the first result unless this is turned off.
     */
    private boolean cancelOnResult = true;
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners
     * during a callback without a ConcurrentModificationException; the removal takes effect from
     * the next event.
     */
    private final List<ScanResultListener<T>> resultListeners = new CopyOnWriteArrayList<>();
    private final List<ScanInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<ScanRunSkippedListener> runSkippedListeners = new CopyOnWriteArrayList<>();

    /**
     * @param id           the plug-in's id
     * @param licenseKey   the licence key the engine checks when it starts
     * @param assetsJson   the module's assets description, an asset file
     * @param cmdFile      the module's command file, without its ".ale" ending
     * @param assetsFolder the asset folder of the module
     * @param scope        the licence scope of the module
     */
    protected AbstractScanPlugin(Context context, String id, String licenseKey, String assetsJson, String cmdFile,
            String assetsFolder, String scope) {
        this.context = context;
        this.id = id;
        try {
            // The assets description is read before the controller exists; a missing file becomes
            // an IllegalArgumentException naming it.
            anylineController = new AnylineController(context, licenseKey, scope,
                    AssetUtil.getAnylineAssetsJson(context, assetsJson));
        } catch (IOException e) {
            throw new IllegalArgumentException("module assets not found: " + assetsJson, e);
        }
        // Runs only once the controller is built, so a missing assets file never reaches this
        // call.
        anylineController.loadCmdFile(cmdFile, assetsFolder);
    }

    @Override
    public String getId() {
        return id;
    }

    public AnylineController getAnylineController() {
        return anylineController;
    }

    /** Starts the engine; a licence it refuses ends in a RuntimeException with its reason. */
    @Override
    public void start() {
        try {
            anylineController.start();
        } catch (LicenseException e) {
            // The licence failure is rethrown unchecked, with the engine's reason as its message.
            throw new RuntimeException(e.reason(), e);
        }
    }

    @Override
    public void stop() {
        anylineController.stop();
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    /** The last full-size frame of the image provider, or null. */
    protected AnylineImage getLastImageWithFullSize() {
        return imageProvider == null ? null : imageProvider.getLastImageWithFullSize();
    }

    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    public boolean isCancelOnResult() {
        return cancelOnResult;
    }

    /** Seconds the engine waits after a start before it scans. */
    public void setDelayScanTime(double seconds) {
        anylineController.setStartVariable("$delayStartScanTime", seconds);
    }

    public void setReportingEnabled(boolean reportingEnabled) {
        // The engine takes 1 or 0 here, not a boolean.
        anylineController.setStartVariable("$reportingEnabled", reportingEnabled ? 1 : 0);
    }

    public void addScanResultListener(ScanResultListener<T> listener) {
        // Duplicates are skipped, so a listener added twice hears each result once; remove then
        // drops it entirely.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    public void removeScanResultListener(ScanResultListener<T> listener) {
        resultListeners.remove(listener);
    }

    public List<ScanResultListener<T>> getScanResultListeners() {
        // This is the live list, not a copy; subclasses iterate it to filter listeners.
        return resultListeners;
    }

    public void addScanInfoListener(ScanInfoListener listener) {
        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
    }

    public void removeScanInfoListener(ScanInfoListener listener) {
        infoListeners.remove(listener);
    }

    public void addScanRunSkippedListener(ScanRunSkippedListener listener) {
        if (!runSkippedListeners.contains(listener)) {
            runSkippedListeners.add(listener);
        }
    }

    public void removeScanRunSkippedListener(ScanRunSkippedListener listener) {
        runSkippedListeners.remove(listener);
    }

    /** Hands a result to the listeners; with cancel on result, the engine stops first. */
    protected void invokeOnResult(T result) {
        // Stopping comes before the listeners, so a listener that calls start() again is not
        // stopped right after.
        if (cancelOnResult) {
            stop();
        }
        for (ScanResultListener<T> listener : resultListeners) {
            listener.onResult(result);
        }
    }

    /** The engine's output for a frame: the module's result variables, its image and confidence. */
    @Override
    public void onResult(Object output, AnylineImage image, int confidence) {
        // Both are set before onFinishedWithOutput, which reads them to build the result.
        currentImage = image;
        currentConfidence = confidence;
        onFinishedWithOutput(output);
    }

    @Override
    public void onInfo(String name, Object value) {
        ScanInfo info = new ScanInfo(name, value);
        for (ScanInfoListener listener : infoListeners) {
            listener.onInfo(info);
        }
    }

    @Override
    public void onRunSkipped(RunFailure failure) {
        // The engine's failure code and message are passed on unchanged.
        ScanRunSkippedReason reason = new ScanRunSkippedReason(failure.getCode(), failure.getMessage());
        for (ScanRunSkippedListener listener : runSkippedListeners) {
            listener.onRunSkipped(reason);
        }
    }

    /**
     * A result whose value is text: the named variable of the engine's raw output, or the
     * output itself as text.
     */
    protected ScanResult<String> textResult(Object output, String variable) {
        // A raw result gives the named variable; any other output becomes its text, so a null
        // output gives the text "null".
        String text = output instanceof AnylineRawResult ? ((AnylineRawResult) output).get(variable) : String.valueOf(output);
        // There is never an outline here. The cutout is null without a current image; the full
        // image is null without an image provider.
        return new ScanResult<>(id, null, currentConfidence, currentImage == null ? null : currentImage.clone(),
                getLastImageWithFullSize(), text);
    }

    /** Builds the plug-in's result from the engine's output and hands it on. */
    protected abstract void onFinishedWithOutput(Object output);
}
