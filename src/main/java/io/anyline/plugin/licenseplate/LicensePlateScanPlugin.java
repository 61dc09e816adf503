/*
 * Reads licence plates through the licence-plate module. The chosen country goes to the engine as
 * the "$scanCountry" start variable, and each output becomes a text result taken from its "plate"
 * variable.
 */
package io.anyline.plugin.licenseplate;

import android.content.Context;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;

/** Reads licence plates of one country, or of any country (Auto); the result is the plate's text. */
public class LicensePlateScanPlugin extends AbstractScanPlugin<ScanResult<String>> {

    static final String MODULE = "anyline/module_license_plate";

    private LicensePlateScanMode scanMode = LicensePlateScanMode.Auto;

    public LicensePlateScanPlugin(Context context, String id, String licenseKey) {
        super(context, id, licenseKey, MODULE + "/anyline_assets.json", "license_plates", MODULE, "LICENSE_PLATE");
        // Pushes the default Auto mode to the engine, so the start variable is set even if
        // setScanMode is never called.
        setScanMode(scanMode);
    }

    public void setScanMode(LicensePlateScanMode scanMode) {
        this.scanMode = scanMode;
        anylineController.setStartVariable("$scanCountry", scanMode.value);
    }

    public LicensePlateScanMode getScanMode() {
        return scanMode;
    }

    @Override
    protected void onFinishedWithOutput(Object output) {
        invokeOnResult(textResult(output, "plate"));
    }
}
