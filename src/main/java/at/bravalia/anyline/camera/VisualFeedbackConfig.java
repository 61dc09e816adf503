/*
 * Holds how scan feedback is drawn and whether a result beeps or vibrates. The no-argument
 * constructor keeps the field defaults. The JSON constructor replaces each field only when its key
 * is present, so a partial object mixes given values and defaults. Sizes are stored in dp and
 * converted to pixels on each call with the given Context.
 */
package at.bravalia.anyline.camera;

import android.content.Context;

import at.bravalia.anyline.util.DimensUtil;

import org.json.JSONObject;

/**
 * How a scan's feedback is drawn over the preview, and whether a result beeps or vibrates. From
 * a config's "scanFeedback" object: style, strokeColor, fillColor (hex, no "#"), strokeWidth and
 * cornerRadius (dp), animation, animationDuration (ms), beepOnResult, vibrateOnResult.
 */
public class VisualFeedbackConfig {

    /** The shape drawn for what the engine found. */
    public enum FeedbackStyle {
        RECT, CONTOUR_RECT, CONTOUR_UNDERLINE, CONTOUR_POINT, ANIMATED_RECT;

        /**
         * Matches the style names case-insensitively; a name that matches none, including null,
         * gives CONTOUR_RECT. For example "contour_point" gives CONTOUR_POINT and "circle" gives
         * CONTOUR_RECT.
         */
        static FeedbackStyle fromString(String name) {
            for (FeedbackStyle style : values()) {
                if (style.name().equalsIgnoreCase(name)) {
                    return style;
                }
            }
            return CONTOUR_RECT;
        }
    }

    private FeedbackStyle feedbackStyle = FeedbackStyle.CONTOUR_RECT;
    private String strokeColorString = "0099FF";
    private String fillColorString = "220099FF";
    private int strokeWidthInDp = 2;
    private int cornerRadiusInDp = 0;
    private String animationStyle;
    private int animationDuration = 0;
    private boolean beepOnResult;
    private boolean vibrateOnResult;

    public VisualFeedbackConfig() {
    }

    public VisualFeedbackConfig(JSONObject json, int cornerRadiusInDp) {
        // The caller's radius is only the fallback; a "cornerRadius" key in the object wins over
        // it.
        this.cornerRadiusInDp = json.optInt("cornerRadius", cornerRadiusInDp);
        // When "style" is missing, the current default's own name is parsed again, which keeps
        // CONTOUR_RECT.
        feedbackStyle = FeedbackStyle.fromString(json.optString("style", feedbackStyle.name()));
        strokeColorString = json.optString("strokeColor", strokeColorString);
        fillColorString = json.optString("fillColor", fillColorString);
        strokeWidthInDp = json.optInt("strokeWidth", strokeWidthInDp);
        // Stays null when the key is absent, unlike the other fields, which keep a default.
        animationStyle = json.has("animation") ? json.optString("animation") : null;
        animationDuration = json.optInt("animationDuration", animationDuration);
        beepOnResult = json.optBoolean("beepOnResult", beepOnResult);
        vibrateOnResult = json.optBoolean("vibrateOnResult", vibrateOnResult);
    }

    public FeedbackStyle getFeedbackStyle() {
        return feedbackStyle;
    }

    public String getStrokeColorString() {
        return strokeColorString;
    }

    public String getFillColorString() {
        return fillColorString;
    }

    public int getStrokeWidthInPix(Context context) {
        // Converted on each call, so the result follows the given context's density: 2 dp at
        // density 1.5 gives 3 px.
        return DimensUtil.getPixFromDp(context, strokeWidthInDp);
    }

    public int getCornerRadiusInPix(Context context) {
        return DimensUtil.getPixFromDp(context, cornerRadiusInDp);
    }

    public String getAnimationStyle() {
        return animationStyle;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public boolean isBeepOnResult() {
        return beepOnResult;
    }

    public boolean isVibrateOnResult() {
        return vibrateOnResult;
    }
}
