/*
 * Concrete scan-view plugin that wraps an AbstractScanPlugin and a ScanViewPluginConfig. It
 * forwards listener registration, image provider, start, stop, delay and cancel-on-result calls to
 * the scan plugin. It keeps UI change listeners in the inherited list and holds a CutoutRect built
 * from the config's CutoutConfig. The three-argument constructor loads a beep sound and, when the
 * feedback config asks for it, registers a result listener that beeps and or vibrates. The
 * no-argument constructor leaves context, plugin and config unset, so the delegating methods need
 * the three-argument form. calcCutOutAndImageCropBounds rebuilds the cutout once frame and view
 * sizes are known.
 */
package io.anyline.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;

import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.util.SoundUtil;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;

import java.io.IOException;

/**
 * AnylineScanViewPlugin adds all additional functionalities to an AnylineScanPlugin to be used within a AnylineScanView.
 *
 */
public class AbstractScanViewPlugin extends AbstractBaseScanViewPlugin {
	private static final String TAG = AbstractBaseScanViewPlugin.class.getSimpleName();
	/**
	 * Asset path that is loaded in the constructor and played on each result when beeping is
	 * enabled.
	 */
	protected static final String SOUND_BEEP = "anyline/sounds/beep.wav";

	private Context context;

	/**
	 * The ScanPlugin to wrap in the ScanViewPlugin
	 */
	protected AbstractScanPlugin scanPlugin;

	/**
	 * The ScanViewPluginConfig to configure the ScanViewPlugin
	 */
	protected ScanViewPluginConfig scanViewPluginConfig;

	/**
	 * utility class to calculate cutout etc.
	 */
	protected CutoutRect cutoutRect;

	private SoundUtil soundUtil;

	public AbstractScanViewPlugin() {
	}

	/**
	 * Initializes Anyline with the general setup
	 *
	 * @param context            The application's context. It will be stored and used in
	 *                           the scanner
	 * @param scanPlugin         The scanPlugin including the user eventListener which will
	 *                           be called upon a scanned code
	 * @param scanViewPluginConfig Any custom settings for the scanner
	 */
	public AbstractScanViewPlugin(Context context, AbstractScanPlugin scanPlugin, final ScanViewPluginConfig scanViewPluginConfig) {
		this.context = context;
		// Must be assigned before the addScanResultListener call below, which forwards to
		// scanPlugin.
		this.scanPlugin = scanPlugin;
		this.scanViewPluginConfig = scanViewPluginConfig;

		// Setup beep
		soundUtil = new SoundUtil(this.context);
		// The beep is loaded even when beeping is off. A missing or unreadable asset therefore
		// makes construction fail with IllegalArgumentException.
		try {
			soundUtil.loadSoundFromAssets(SOUND_BEEP);
		} catch (IOException e) {
			throw new IllegalArgumentException("Sound file (" + SOUND_BEEP + ")" +
					"could not be opened or does not exist.");
		}

		// The result listener is registered only if a feedback config exists and beep or vibrate
		// is on at construction time. Turning either flag on later adds no listener. Once the
		// listener exists, each result re-reads both flags.
		if ((scanViewPluginConfig.getVisualFeedbackConfig() != null) && (scanViewPluginConfig.getVisualFeedbackConfig().isBeepOnResult()
				|| scanViewPluginConfig.getVisualFeedbackConfig().isVibrateOnResult())) {
			addScanResultListener(new ScanResultListener() {
				@Override
				public void onResult(ScanResult result) {
					if (AbstractScanViewPlugin.this.scanViewPluginConfig.getVisualFeedbackConfig().isBeepOnResult()) {
						if (soundUtil != null) {
							soundUtil.playSound(SOUND_BEEP);
						}

					}
					if (AbstractScanViewPlugin.this.scanViewPluginConfig.getVisualFeedbackConfig().isVibrateOnResult()) {
						// The permission is checked on every result. If it is missing, the result
						// callback throws instead of vibrating.
						int hasPerm = AbstractScanViewPlugin.this.context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, AbstractScanViewPlugin.this.context.getPackageName());
						if (hasPerm == PackageManager.PERMISSION_DENIED) {
							throw new RuntimeException("Vibrate on result enabled, " +
									"but vibrate permission missing. Add permission <uses-permission android:name=\"android.permission.VIBRATE\"/>");
						}
						Vibrator vibrator = (Vibrator) AbstractScanViewPlugin.this.context.getSystemService(Context.VIBRATOR_SERVICE);
						if (vibrator.hasVibrator()) {
							// Vibrates for 200 milliseconds.
							vibrator.vibrate(200);
						} else {
							Log.d(TAG, "Vibrate on result enabled, but device has no vibrator.");
						}
					}
				}
			});
		}

		// Gives the plugin an initial cutout before any view sizes are known.
		setCutoutRect();

	}

	public void setCutoutRect() {
		// Replaces any earlier CutoutRect with a new one built from the current CutoutConfig.
		cutoutRect = new CutoutRect(context, scanViewPluginConfig.getCutoutConfig());
	}

	@Override
	protected void setCancelOnResult() {
	}

	@Override
	public void addScanResultListener(ScanResultListener scanResultListener) {
		scanPlugin.addScanResultListener(scanResultListener);
	}

	@Override
	public void removeScanResultListener(ScanResultListener scanResultListener) {
		scanPlugin.removeScanResultListener(scanResultListener);
	}

	@Override
	public void addScanInfoListener(ScanInfoListener scanInfoListener) {
		scanPlugin.addScanInfoListener(scanInfoListener);
	}

	@Override
	public void removeScanInfoListener(ScanInfoListener scanInfoListener) {
		this.scanPlugin.removeScanInfoListener(scanInfoListener);
	}

	@Override
	public void addScanRunSkippedListener(ScanRunSkippedListener scanRunSkippedListener) {
		this.scanPlugin.addScanRunSkippedListener(scanRunSkippedListener);
	}

	@Override
	public void removeScanRunSkippedListener(ScanRunSkippedListener scanRunSkippedListener) {
		this.scanPlugin.removeScanRunSkippedListener(scanRunSkippedListener);
	}

	@Override
	public void addUIConfigChangedListener(UIChangeListener uiChangeListener) {
		// Duplicates, judged by equals, are ignored, so a listener is notified once per event.
		if (!uiChangeListeners.contains(uiChangeListener)) {
			uiChangeListeners.add(uiChangeListener);
		}
	}

	@Override
	public void removeUIConfigChangedListener(UIChangeListener uiChangeListener) {
		uiChangeListeners.remove(uiChangeListener);
	}

	@Override
	public void setImageProvider(ImageProvider imageProvider) {
		scanPlugin.setImageProvider(imageProvider);
	}

	/**
	 * to obtain access to underlying scanplugin after buidling the scanviewplugin
	 *
	 * @return
	 */
	public AbstractScanPlugin getScanPlugin() {
		return scanPlugin;
	}

	/**
	 * Start the ScanViewPlugin. Call this method in the onResume method of your activity
	 */
	@Override
	public void start() {
		 // The plugin is started before the UI listeners are told to apply the scan delay.
		 scanPlugin.start();
		notifyDelayListener();
	}

	@Override
	public void setCancelOnResult(boolean cancelOnResult){
		// The config is updated only when present, but the flag is always pushed to the plugin, so
		// scanPlugin must be set.
		if (scanViewPluginConfig!=null){
			scanViewPluginConfig.setCancelOnResult(cancelOnResult);
		}
		scanPlugin.setCancelOnResult(cancelOnResult);
	}

	/**
	 * End the ScanViewPlugin. Call this method in the onPause method of your activity
	 */
	@Override
	public void stop() {
		scanPlugin.stop();
	}


	/**
	 * Returns the underlying scanPlugins id (as in builder)
	 *
	 * @return
	 */
	@Override
	public String getId() {
        // Returns null when no plugin is wrapped.
        String id = null;
        if (scanPlugin != null) {
            id = scanPlugin.getId();
        }
		return id;
	}

	@Override
	public void setDelayScanTime(){
		if (scanPlugin != null) {
			// Only scanPlugin is null-checked, so scanViewPluginConfig must also be set for this
			// call.
			scanPlugin.setDelayScanTime(scanViewPluginConfig.getDelayStartScanTime());
		}
	}

	@Override
	public boolean getCancelOnResult(){

		if (scanViewPluginConfig!= null){
			// The answer comes from the config, not from the plugin. It is false whenever there is
			// no config.
			return scanViewPluginConfig.isCancelOnResult();
		}
		return  false;
	}

	@Override
	public void calcCutOutAndImageCropBounds(Context context, int frameWidth, int frameHeight, int visibleViewWidth, int visibleViewHeight, float scale) {
		// Each call discards the previous CutoutRect and computes bounds afresh from the frame
		// size, the visible view size and the scale.
		cutoutRect = new CutoutRect(context, scanViewPluginConfig.getCutoutConfig());
		cutoutRect.calcCutOutAndImageCropBounds(frameWidth, frameHeight, visibleViewWidth, visibleViewHeight, scale);
	}

	@Override
	protected CutoutRect getCutoutRect() {
		return cutoutRect;
	}
	public Rect getCutoutRectOnVisibleView() {
		// Returns the view-space rectangle held by the most recent CutoutRect, so it reflects the
		// last bounds calculation.
		return cutoutRect.rectOnVisibleView;
	}

	@Override
	public ScanViewPluginConfig getScanViewPluginConfig() {
		return scanViewPluginConfig;
	}

}
