/*
 * Wraps a BarcodeScanPlugin, built from the context, id and licence key, in a view plug-in with
 * the given view config.
 */
package io.anyline.plugin.barcode;

import android.content.Context;

import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

/** The view plug-in of a {@link BarcodeScanPlugin}. */
public class BarcodeScanViewPlugin extends AbstractScanViewPlugin {

    public BarcodeScanViewPlugin(Context context, String licenseKey, ScanViewPluginConfig scanViewPluginConfig, String id) {
        super(context, new BarcodeScanPlugin(context, id, licenseKey), scanViewPluginConfig);
    }
}
