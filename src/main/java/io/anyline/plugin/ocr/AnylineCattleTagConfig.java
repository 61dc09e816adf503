package io.anyline.plugin.ocr;

/** Scans the numbers on cattle ear tags. */
public class AnylineCattleTagConfig extends AnylineOcrBaseConfig {

    @Override
    public String getCmdFile() {
        // Needs no start variables, so the base's empty map applies.
        return "cattle_tag";
    }
}
