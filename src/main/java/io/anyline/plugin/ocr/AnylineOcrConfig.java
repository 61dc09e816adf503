package io.anyline.plugin.ocr;

import java.util.Map;

import org.json.JSONObject;

/**
 * A custom text scan, from its JSON: scanMode ("line", "grid" or "auto"), charWhitelist,
 * validationRegex, minConfidence, minCharHeight and maxCharHeight (pixels), and customCmdFile,
 * another command file of the OCR module to run.
 */
public class AnylineOcrConfig extends AnylineOcrBaseConfig {

    public enum ScanMode {
        LINE, GRID, AUTO
    }

    private final ScanMode scanMode;
    private final String cmdFile;
    private final Map<String, Object> startVariables;

    public AnylineOcrConfig(JSONObject json) {
        // Case does not matter ("Grid" gives GRID); a name outside line, grid and auto makes
        // valueOf throw IllegalArgumentException.
        scanMode = ScanMode.valueOf(json.optString("scanMode", "auto").toUpperCase());
        // Without customCmdFile, the file follows the mode, e.g. AUTO gives "ocr_auto".
        cmdFile = json.optString("customCmdFile", "ocr_" + scanMode.name().toLowerCase());
        // Takes one fresh map from the base; every later getStartVariables call returns this same
        // map.
        startVariables = super.getStartVariables();
        startVariables.put("$scanMode", scanMode.ordinal());
        putIfSet(json, "charWhitelist", "$charWhitelist");
        putIfSet(json, "validationRegex", "$validationRegex");
        putIfSet(json, "minConfidence", "$minConfidence");
        putIfSet(json, "minCharHeight", "$minCharHeight");
        putIfSet(json, "maxCharHeight", "$maxCharHeight");
    }

    /**
     * Only keys present in the JSON pass a variable, with the JSON value as it stands.
     */
    private void putIfSet(JSONObject json, String key, String variable) {
        if (json.has(key)) {
            startVariables.put(variable, json.opt(key));
        }
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public String getCmdFile() {
        return cmdFile;
    }

    @Override
    public Map<String, Object> getStartVariables() {
        return startVariables;
    }
}
