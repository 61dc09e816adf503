/*
 * Wraps a LicensePlateScanPlugin, built from the context, id and licence key, in a view plug-in;
 * the id, last here, goes second to the plug-in.
 */
package io.anyline.plugin.licenseplate;

import android.content.Context;

import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

/** The view plug-in of a {@link LicensePlateScanPlugin}. */
public class LicensePlateScanViewPlugin extends AbstractScanViewPlugin {

    public LicensePlateScanViewPlugin(Context context, String licenseKey, ScanViewPluginConfig scanViewPluginConfig, String id) {
        super(context, new LicensePlateScanPlugin(context, id, licenseKey), scanViewPluginConfig);
    }
}
