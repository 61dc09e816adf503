package io.anyline.plugin.ocr;

/** Scans vehicle identification numbers. */
public class AnylineVINConfig extends AnylineOcrBaseConfig {

    @Override
    public String getCmdFile() {
        // Needs no start variables, so the base's empty map applies.
        return "vin";
    }
}
