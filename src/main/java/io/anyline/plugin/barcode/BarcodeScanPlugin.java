/*
 * Reads barcodes through the barcode module. The constructor enables every format,
 * setBarcodeFormats narrows them through a start variable, and each engine output becomes a text
 * result taken from its "value" variable.
 */
package io.anyline.plugin.barcode;

import android.content.Context;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;

import java.util.ArrayList;
import java.util.List;

/** Reads barcodes of the chosen formats (all by default); the result is the barcode's value. */
public class BarcodeScanPlugin extends AbstractScanPlugin<ScanResult<String>> {

    static final String MODULE = "anyline/module_barcode";

    public BarcodeScanPlugin(Context context, String id, String licenseKey) {
        super(context, id, licenseKey, MODULE + "/anyline_assets.json", "barcode", MODULE, "BARCODE");
        setBarcodeFormats(BarcodeFormat.values());
    }

    public void setBarcodeFormats(BarcodeFormat... formats) {
        List<String> names = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            names.add(format.name());
        }
        // The enum names are joined with commas, so QR_CODE and EAN_13 give "QR_CODE,EAN_13".
        anylineController.setStartVariable("$barcodeFormats", String.join(",", names));
    }

    @Override
    protected void onFinishedWithOutput(Object output) {
        invokeOnResult(textResult(output, "value"));
    }
}
