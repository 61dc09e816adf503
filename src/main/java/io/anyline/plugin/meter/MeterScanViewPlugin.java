/*
 * Wraps a MeterScanPlugin in a view plug-in and passes meter-kind changes on to it.
 */
package io.anyline.plugin.meter;

import android.content.Context;

import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

/** The view plug-in of a {@link MeterScanPlugin}. */
public class MeterScanViewPlugin extends AbstractScanViewPlugin {

    public MeterScanViewPlugin(Context context, String licenseKey, ScanViewPluginConfig scanViewPluginConfig, String id) {
        super(context, new MeterScanPlugin(context, id, licenseKey), scanViewPluginConfig);
    }

    /**
     * The cast holds because the constructor hands the base class a MeterScanPlugin.
     */
    public void setScanMode(MeterScanMode scanMode) {
        ((MeterScanPlugin) scanPlugin).setScanMode(scanMode);
    }
}
