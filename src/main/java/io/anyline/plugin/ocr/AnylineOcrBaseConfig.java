package io.anyline.plugin.ocr;

import java.util.LinkedHashMap;
import java.util.Map;

/** What an OCR scan looks for: its command file and the start variables it gives the engine. */
public abstract class AnylineOcrBaseConfig {

    /** The command file in the OCR module's assets, without its ".ale" ending. */
    public abstract String getCmdFile();

    /** The start variables for the engine; none by default. */
    public Map<String, Object> getStartVariables() {
        // A new map on each call, so a subclass may add to it freely; insertion order is the order
        // the variables reach the engine.
        return new LinkedHashMap<>();
    }
}
