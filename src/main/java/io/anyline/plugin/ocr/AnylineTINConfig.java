/*
 * Chooses the OCR module's "tin" command file and, on top of the base start variables, passes the
 * scan mode to the engine as $tinScanMode: 1 for DOT and 0 for UNIVERSAL.
 */
package io.anyline.plugin.ocr;

import java.util.Map;

/** Scans tire identification numbers: any of them, or only those after a DOT mark. */
public class AnylineTINConfig extends AnylineOcrBaseConfig {

    public enum TINScanMode {
        UNIVERSAL, DOT
    }

    private TINScanMode scanMode = TINScanMode.UNIVERSAL;

    public TINScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(TINScanMode scanMode) {
        this.scanMode = scanMode;
    }

    @Override
    public String getCmdFile() {
        return "tin";
    }

    @Override
    public Map<String, Object> getStartVariables() {
        Map<String, Object> variables = super.getStartVariables();
        // Any mode other than DOT, a null one set through setScanMode included, becomes 0.
        variables.put("$tinScanMode", scanMode == TINScanMode.DOT ? 1 : 0);
        return variables;
    }
}
