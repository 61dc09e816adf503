/*
 * Reads the "flash" JSON object into a mode and an alignment. The defaults NONE and BOTTOM stay
 * for any key that is absent, and both stay when the object is null.
 */
package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

/** The flash part of a view config ("flash"): mode "none", "manual" or "auto", and its alignment. */
public class FlashViewConfig implements IAnylineViewConfig {

    public enum FlashMode {
        NONE, MANUAL, AUTO
    }

    private FlashMode mode = FlashMode.NONE;
    private CutoutConfig.CutoutAlignment alignment = CutoutConfig.CutoutAlignment.BOTTOM;

    public FlashViewConfig() {
    }

    public FlashViewConfig(Context context, JSONObject json) {
        init(context, json);
    }

    @Override
    public void init(Context context, JSONObject json) {
        if (json == null) {
            return;
        }
        // The name is upper-cased before valueOf, so "auto" gives AUTO; a name that matches no
        // constant throws IllegalArgumentException.
        String modeName = json.optString("mode", mode.name()).toUpperCase();
        mode = FlashMode.valueOf(modeName);
        // The alignment changes only when the key is present, and CutoutAlignment.fromString
        // parses it.
        if (json.has("alignment")) {
            alignment = CutoutConfig.CutoutAlignment.fromString(json.optString("alignment"));
        }
    }

    public FlashMode getMode() {
        return mode;
    }

    public CutoutConfig.CutoutAlignment getAlignment() {
        return alignment;
    }
}
