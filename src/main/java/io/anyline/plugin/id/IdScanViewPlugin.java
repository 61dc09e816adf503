/*
 * Wraps an IdScanPlugin, built from the context, id, licence key and ID config, in a view plug-in
 * with the given view config.
 */
package io.anyline.plugin.id;

import android.content.Context;

import io.anyline.view.AbstractScanViewPlugin;
import io.anyline.view.ScanViewPluginConfig;

/** The view plug-in of an {@link IdScanPlugin}. */
public class IdScanViewPlugin extends AbstractScanViewPlugin {

    public IdScanViewPlugin(Context context, String licenseKey, ScanViewPluginConfig scanViewPluginConfig,
            IdConfig idConfig, String id) {
        super(context, new IdScanPlugin(context, id, licenseKey, idConfig), scanViewPluginConfig);
    }
}
