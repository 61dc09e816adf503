/*
 * Generic base for scan-view plugins, parameterised by result type. It declares the listener,
 * lifecycle and cutout operations that a subclass delegates to a scan plugin. It owns the list of
 * UI change listeners and the optional debug listener, and it offers notify helpers that fan
 * updates out to every registered UI listener. setupListenersForScanView registers an info
 * listener through the subclass's addScanInfoListener. That listener turns scan-info keys into
 * scale, crop, cutout and feedback notifications and debug reports, so a subclass must forward
 * listener registration before calling it.
 */
package io.anyline.view;

import android.content.Context;

import at.bravalia.anyline.AnylineDebugListener;
import at.bravalia.anyline.ImageProvider;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.util.NumUtil;

import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanInfoListener;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedListener;
import io.anyline.plugin.ScanRunSkippedReason;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * AnylineScanViewPlugin adds all additional functionalities to an AnylineScanPlugin to be used within a AnylineScanView.
 *
 */
public abstract class AbstractBaseScanViewPlugin<ResultType extends ScanResult> {
	/**
	 * Null until setDebugListener is called. Until then, both report methods do nothing.
	 */
	protected AnylineDebugListener debugListener;
	/**
	 * Created once in the constructor and mutated only by subclass add and remove methods. Adding
	 * or removing while a notify loop is iterating this ArrayList would throw
	 * ConcurrentModificationException.
	 */
	protected final List<UIChangeListener> uiChangeListeners;

	protected AbstractBaseScanViewPlugin() {
		uiChangeListeners = new ArrayList<>();
	}

	protected abstract CutoutRect getCutoutRect();
	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected ScanViewPluginConfig getScanViewPluginConfig() {
		return null;
	}

	public abstract void setImageProvider(ImageProvider imageProvider);

	public abstract void addScanResultListener(ScanResultListener<ResultType> scanResultListener);

	public abstract void removeScanResultListener(ScanResultListener<ResultType> scanResultListener);

	public abstract void addScanInfoListener(ScanInfoListener scanInfoListener);

	public abstract void removeScanInfoListener(ScanInfoListener scanInfoListener);

	public abstract void addScanRunSkippedListener(ScanRunSkippedListener scanRunSkippedListener);

	public abstract void removeScanRunSkippedListener(ScanRunSkippedListener scanRunSkippedListener);

	protected abstract void setCancelOnResult();
	public abstract void setCancelOnResult(boolean cancelOnResult);
	public abstract boolean getCancelOnResult();

	public abstract void calcCutOutAndImageCropBounds(Context context, int frameWidth, int frameHeight, int visibleViewWidth, int visibleViewHeight, float scale);

	public abstract void setDelayScanTime();
	public abstract void addUIConfigChangedListener(UIChangeListener uiChangeListener);

	public abstract void removeUIConfigChangedListener(UIChangeListener uiChangeListener);
	public abstract void start();
	public abstract void stop();
	public abstract String getId();

	/**
	 * Dispatch depends on the runtime type of update. A Float goes to onScaleUpdate, a
	 * CutoutConfig to onCutoutConfigChanged, and a CutoutRect without an id to onCutoutChanged. A
	 * CutoutRect with an id hides cutoutId[0]. Because the second test then fails, that same
	 * update also reaches the final else and onScanFeedbackConfigChanged. Any other type, such as
	 * a Square or a contour vector, goes only to onScanFeedbackConfigChanged.
	 */
	protected void notifyUIChangeListener(Object update, String... cutoutId) {

		for (UIChangeListener uiChangeListener : uiChangeListeners) {
			if (update instanceof CutoutRect && cutoutId.length != 0 ) uiChangeListener.onCutoutVisibility(cutoutId[0], false);
			if (update instanceof CutoutRect && cutoutId.length == 0) uiChangeListener.onCutoutChanged((CutoutRect) update);
			else if (update instanceof CutoutConfig) uiChangeListener.onCutoutConfigChanged((CutoutConfig) update);
			else if (update instanceof Float) uiChangeListener.onScaleUpdate((Float) update);
			else uiChangeListener.onScanFeedbackConfigChanged(update);
		}
	}

	/**
	 * Tells every UI listener to apply its scan delay. AbstractScanViewPlugin.start calls this
	 * right after starting the plugin.
	 */
	protected void notifyDelayListener() {
		for (UIChangeListener uiChangeListener : uiChangeListeners) {
			uiChangeListener.delayScanTime();
		}
	}

	protected void notifyScanFeedbackChange(Object update) {
		for (UIChangeListener uiChangeListener : uiChangeListeners) {
			uiChangeListener.onScanFeedbackConfigChanged(update);
		}
	}

	/**
	 * Only OpenCV Rect updates are forwarded. Any other object is silently ignored.
	 */
	protected void notifyCropRectUpdateListner(Object update) {
		for (UIChangeListener uiChangeListener : uiChangeListeners) {
			if(update instanceof Rect) uiChangeListener.onCropRectUpdate((Rect) update);
		}
	}

	/**
	 * Registers listener waiting for scan results or info objects from the scanPlugin
	 */
	protected void setupListenersForScanView() {
		addScanInfoListener(new ScanInfoListener() {

			// Starts at 0 and is kept per listener instance. A $resizeWidth arriving before any
			// $image with a positive width is therefore dropped.
			private int imageWidth;
			@Override
			public void onInfo(ScanInfo scanInfo) {
				String key = scanInfo.getKey();
				Object data = scanInfo.getValue();
				if ("$brightness".equals(key)) {
					int brightness = NumUtil.asInteger(data);
				}
				// the value is an AnylineImage; remember its width
				if ("$image".equals(key)){
					if (data instanceof AnylineImage){
						imageWidth = ((AnylineImage)data).getWidth();
					};
				}
				//calculate the scale factor and send it to view
				if ("$resizeWidth".equals(key)){
					if (imageWidth > 0){
						float resizedWidth = NumUtil.asFloat(data);
						notifyUIChangeListener((imageWidth / resizedWidth));
					}

				}
				if ("$cropRect".equals(key) && data instanceof Rect){
					notifyCropRectUpdateListner(data);
				}
				// A Square passes through notifyUIChangeListener, and since it is none of the
				// specially handled types, it arrives at onScanFeedbackConfigChanged.
				if ("$square".equals(key) && data instanceof Square) {
					notifyUIChangeListener(data);

				}
                // The following else-if branches hang off this test, so a $textRect that is an
                // OpenCV Rect is delivered here only. A $textRect of any other type falls through
                // to the last branch.
                if ("$textRect".equals(key) && data instanceof Rect) {
                    notifyScanFeedbackChange(data);
                }
				// Contours of this type are delivered once, through the general UI change path.
				else if ("$contours".equals(key) && data instanceof Vector_Contour) {
						notifyUIChangeListener(data);
				}

				// Any other feedback reaches the feedback listeners once, here.
				else if ("$contours".equals(key) || key.contains("Contours") || "$filteredSegConts".equals(key) || "$textRect".equals(key)) {
					notifyScanFeedbackChange(data);
				}

				// Runs for every key regardless of the branches above, limited only by DebugUtil's
				// allow rule.
				if (DebugUtil.isVariableAllowedForDebugReporting(key)) {
					reportDebugVariable(key, data);
				}
			}
		});
		addScanRunSkippedListener(new ScanRunSkippedListener() {
			@Override
			public void onRunSkipped(ScanRunSkippedReason scanRunSkippedReason) {
				// The skip reason's code and text are repackaged as a RunFailure, the type the
				// debug listener accepts.
				reportDebugRunSkipped(new RunFailure(scanRunSkippedReason.getCode(), scanRunSkippedReason.getText()));
			}
		});

		addScanResultListener(new ScanResultListener() {
			@Override
			public void onResult(ScanResult scanResult) {
			}
		});
	}

	protected void reportDebugVariable(String name, Object data) {
		if (debugListener != null) {
			// Formatting and delivery to the listener are left to DebugUtil.
			DebugUtil.reportDebugVariableForListener(name, data, debugListener);
		}
	}

	protected void reportDebugRunSkipped(RunFailure runFailure) {
		if (debugListener != null) {
			debugListener.onRunSkipped(runFailure);
		}
	}

	/**
	 * Setup a listener for visual debugging
	 *
	 * @param debugListener
	 */
	public void setDebugListener(AnylineDebugListener debugListener) {
		this.debugListener = debugListener;
	}
}
