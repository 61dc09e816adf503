/*
 * Reads meters through the energy module. The meter kind picks which command file the engine runs,
 * while serial-number validation and allowed characters go in as start variables. Each output
 * becomes a text result taken from its "reading" variable.
 */
package io.anyline.plugin.meter;

import android.content.Context;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;

/**
 * Reads meters of one kind, and serial numbers that match a pattern and use only allowed
 * characters; the result is the reading.
 */
public class MeterScanPlugin extends AbstractScanPlugin<ScanResult<String>> {

    static final String MODULE = "anyline/module_energy";

    private MeterScanMode scanMode = MeterScanMode.AUTO_ANALOG_DIGITAL_METER;

    public MeterScanPlugin(Context context, String id, String licenseKey) {
        // Starts on the auto analog/digital command file, which matches the field's default.
        super(context, id, licenseKey, MODULE + "/anyline_assets.json", MeterScanMode.AUTO_ANALOG_DIGITAL_METER.cmdFile(),
                MODULE, "ENERGY");
    }

    public void setScanMode(MeterScanMode scanMode) {
        this.scanMode = scanMode;
        // Reloads the engine's command file from the module folder, since the field alone changes
        // nothing the engine sees; DIAL_METER, for example, loads "dial_meter".
        anylineController.loadCmdFile(scanMode.cmdFile(), MODULE);
    }

    public MeterScanMode getScanMode() {
        return scanMode;
    }

    public void setSerialNumberValidationRegex(String regex) {
        anylineController.setStartVariable("$validationRegex", regex);
    }

    public void setSerialNumberCharWhitelist(String whitelist) {
        anylineController.setStartVariable("$charWhitelist", whitelist);
    }

    @Override
    protected void onFinishedWithOutput(Object output) {
        invokeOnResult(textResult(output, "reading"));
    }
}
