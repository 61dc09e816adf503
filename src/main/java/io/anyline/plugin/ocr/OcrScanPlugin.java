/*
 * Builds an OCR plug-in on the base scan plug-in. The config's command file and start variables go
 * into the controller, first in the constructor and again each time the config is swapped. The
 * engine's finished output is turned into a text result and handed to invokeOnResult. A static
 * helper copies a language's trained data out of the module's assets.
 */
package io.anyline.plugin.ocr;

import android.content.Context;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Recognises text: the config chooses the OCR module's command file and start variables, and the
 * engine's output (its "text" variable) becomes the result's text.
 */
public class OcrScanPlugin extends AbstractScanPlugin<ScanResult<String>> {

    /**
     * Asset folder of the OCR module; the assets JSON, the command file and the tessdata files are
     * all looked up under it.
     */
    static final String MODULE = "anyline/module_anyline_ocr";

    private AnylineOcrBaseConfig config;

    public OcrScanPlugin(Context context, String id, String licenseKey, AnylineOcrBaseConfig config) {
        // The command file is passed to the base constructor and then loaded again by
        // setAnylineOcrConfig, which also sets the start variables; a null config fails here
        // before any field is set.
        super(context, id, licenseKey, MODULE + "/anyline_assets.json", config.getCmdFile(), MODULE, "OCR");
        setAnylineOcrConfig(config);
    }

    public void setAnylineOcrConfig(AnylineOcrBaseConfig config) {
        this.config = config;
        // The command file is loaded before the start variables are set, and each entry of
        // getStartVariables becomes one start variable.
        anylineController.loadCmdFile(config.getCmdFile(), MODULE);
        for (Map.Entry<String, Object> variable : config.getStartVariables().entrySet()) {
            anylineController.setStartVariable(variable.getKey(), variable.getValue());
        }
    }

    public AnylineOcrBaseConfig getAnylineOcrConfig() {
        return config;
    }

    /** Copies the OCR module's trained data for a language to the given folder. */
    public static void copyTrainedData(Context context, String destinationPath, String language) {
        String asset = MODULE + "/tessdata/" + language + ".traineddata";
        File destination = new File(destinationPath, language + ".traineddata");
        // Creates the destination folder when it is missing; an existing file of the same name is
        // overwritten by the FileOutputStream.
        destination.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(destination)) {
            in.transferTo(out);
        } catch (IOException e) {
            // A missing asset and a failed write both surface as IllegalArgumentException naming
            // the asset path, e.g. anyline/module_anyline_ocr/tessdata/eng.traineddata for "eng".
            throw new IllegalArgumentException("trained data not found: " + asset, e);
        }
    }

    @Override
    protected void onFinishedWithOutput(Object output) {
        invokeOnResult(textResult(output, "text"));
    }
}
