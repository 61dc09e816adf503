/*
 * Holds the settings for a scan cutout and exposes them through getters and setters. The JSON
 * constructor reads each key with opt-lookups, so absent keys keep the field defaults. It converts
 * percent strings, a width/height pair and hex color strings into numbers, and it looks up a
 * drawable by resource name. The three nested enums turn config strings or ints into an alignment,
 * a shape style and an animation choice, and they fall back to a default on unknown input. Colors
 * are kept twice: as ints from Color.parseColor and as the strings they were parsed from.
 */
package io.anyline.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import at.bravalia.anyline.util.DimensUtil;

import org.json.JSONObject;

/**
 * CutoutConfig object containing all the values which are configurable in the cutout section of a JSON view config.
 */
public class CutoutConfig {

    public enum CutoutAlignment {
        TOP, TOP_HALF, CENTER, BOTTOM_HALF, BOTTOM;

        /**
         * Matching ignores case, and "middle" is accepted as another name for CENTER. Any
         * unrecognised value gives CENTER, including the empty string that optString returns for a
         * missing key. A null argument throws NullPointerException at toLowerCase.
         */
        public static CutoutAlignment fromString(String s) {
            s = s.toLowerCase();
            if (s.equals("top")) {
                return TOP;
            } else if (s.equals("top_half")) {
                return TOP_HALF;
            } else if (s.equals("center") || s.equals("middle")) {
                return CENTER;
            } else if (s.equals("bottom_half")) {
                return BOTTOM_HALF;
            } else if (s.equals("bottom")) {
                return BOTTOM;
            } else return CENTER;
        }
    }

    public enum CutoutStyle {
        RECT, IMAGE;

        /**
         * Matching ignores case, and every value other than "rect" or "image" gives RECT.
         */
        public static CutoutStyle fromString(String s) {
            s = s.toLowerCase();
            if (s.equals("rect")) {
                return RECT;
            } else if (s.equals("image")) {
                return IMAGE;
            } else return RECT;
        }
    }

    public enum AnimationStyle {
        NONE(0), FADE(1), ZOOM(2);

        private final int value;

        AnimationStyle(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Only 1 and 2 map to an animation, and every other int gives NONE. The JSON constructor
         * does not use this method; it resolves names through valueOf.
         */
        public static AnimationStyle fromInt(int value) {
            if (value == 1) {
                return FADE;
            } else if (value == 2) {
                return ZOOM;
            } else return NONE;
        }

    }

    private CutoutAlignment alignment = CutoutAlignment.CENTER;
    /**
     * A percentage of the visible width; CutoutRect divides it by 100 and applies it as a cap on
     * the cutout width.
     */
    private int maxWidthPercent = 100;
    private int maxHeightPercent = 100;
    private CutoutStyle style = CutoutStyle.RECT;
    /**
     * Zero means no fixed width, so CutoutRect uses the largest width the percent caps allow.
     */
    private int width = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int cornerRadiusInDp = 8;
    /**
     * Width divided by height; 1 gives a square cutout when ratioFromSize is absent.
     */
    private float ratio = 1.f;
    private int strokeWidthInDp = 2;
    /**
     * Opaque white.
     */
    private int strokeColor = 0xFFFFFFFF;

    private Drawable drawable = null;

    private int cropPaddingX = 0;
    private int cropPaddingY = 0;

    private int cropOffsetX = 0;
    private int cropOffsetY = 0;
    
    /**
     * Stays null unless "animation" is present in the JSON or the setter is called.
     */
    private AnimationStyle animationStyle;
    
    /**
     * Fully transparent until outerColor is given.
     */
    private int outerColor = 0x00000000;

    // Color components
    private float alphaFactor = 0.0f;
    /**
     * Two hex alpha digits that are placed in front of the outer color; it stays empty when
     * outerAlpha is 0 or less.
     */
    private String alphaString = "";
    /**
     * The default has no leading '#', but a value parsed from JSON is stored with one.
     */
    private String cutoutStrokeColorString = "FFFFFF";
    /**
     * After parsing, this holds the color exactly as given in JSON, without '#' and without the
     * alpha prefix.
     */
    private String cutoutOuterColorString = "00FFFFFF";
    /**
     * Only ever set through its setter; null until then.
     */
    private String inactiveStrokeColorForDelay = null;

    private int feedbackStrokeColor = 0xFFFFFFFF;
    /**
     * Null unless the JSON supplies feedbackStrokeColor, which is stored without '#'.
     */
    private String feedbackStrokeColorString = null;

    public CutoutConfig() {
    }

    /**
     * A null JSON object keeps every default and returns before the context is used. With a
     * non-null JSON object, a null context throws at getResources. A bad percent, a zero ratio
     * size, an unknown animation name or a missing drawable throws IllegalArgumentException, and
     * so does a color string that Color.parseColor rejects.
     */
    public CutoutConfig(Context context, JSONObject jsonCutoutConfig) {
        if (jsonCutoutConfig == null) {
            return;
        }
        width = jsonCutoutConfig.optInt("width", 0);
        // optString returns an empty string for a missing key, and trim lets input such as " 80% "
        // parse.
        String maxWidthPercentString = jsonCutoutConfig.optString("maxWidthPercent").trim();
        String maxHeightPercentString = jsonCutoutConfig.optString("maxHeightPercent").trim();

        try {
            if (!maxWidthPercentString.isEmpty()) {
                // A trailing '%' is stripped first, so "80%" and "80" both give 80. No range check
                // is made, so values above 100 or below 1 pass through unchanged.
                maxWidthPercent = Integer.valueOf(maxWidthPercentString.endsWith("%") ? maxWidthPercentString.substring(0, maxWidthPercentString.length() - 1) : maxWidthPercentString);
            }
            if (!maxHeightPercentString.isEmpty()) {
                maxHeightPercent = Integer.valueOf(maxHeightPercentString.endsWith("%") ? maxHeightPercentString.substring(0, maxHeightPercentString.length() - 1) : maxHeightPercentString);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("maxWidthPercent or maxHeightPercent formatted badly. Should be a percentage in the range 1% - 100%");
        }

        // A missing key yields an empty string, which fromString maps to CENTER.
        alignment = CutoutAlignment.fromString(jsonCutoutConfig.optString("alignment"));

        final JSONObject jsonRatioFromSize = jsonCutoutConfig.optJSONObject("ratioFromSize");
        if (jsonRatioFromSize != null) {
            int w = jsonRatioFromSize.optInt("width", 0);
            int h = jsonRatioFromSize.optInt("height", 0);
            // A zero side is rejected because it would give a ratio of zero or a division by zero.
            // Negative values are not rejected.
            if (w == 0 || h == 0) {
                throw new IllegalArgumentException("If ratioFromSize is specified there must be a " +
                        "width and height sub-element that are > 0");
            }
            // For example, width 4 and height 3 give 1.333, and CutoutRect divides the cutout
            // width by this value to get its height.
            ratio = (float) w / (float) h;
        }

        final JSONObject jsonOffset = jsonCutoutConfig.optJSONObject("offset");
        if (jsonOffset != null) {
            // Missing x or y defaults to 0.
            offsetX = jsonOffset.optInt("x");
            offsetY = jsonOffset.optInt("y");
        }

        style = CutoutStyle.fromString(jsonCutoutConfig.optString("style", "rect"));

        // Passing the current field as the fallback keeps the default of 8 when the key is absent.
        cornerRadiusInDp = jsonCutoutConfig.optInt("cornerRadius", cornerRadiusInDp);

        final String strokeColorString = jsonCutoutConfig.optString("strokeColor");
        if (!strokeColorString.isEmpty()) {
            // The JSON value is given without '#': "FF0000" is opaque red, and eight digits carry
            // the alpha first.
            strokeColor = Color.parseColor("#" + strokeColorString);
            cutoutStrokeColorString = "#" + strokeColorString;
        }

        strokeWidthInDp = jsonCutoutConfig.optInt("strokeWidth", strokeWidthInDp);

        final JSONObject jsonCropPadding = jsonCutoutConfig.optJSONObject("cropPadding");
        if (jsonCropPadding != null) {
            cropPaddingX = jsonCropPadding.optInt("x", cropPaddingX);
            cropPaddingY = jsonCropPadding.optInt("y", cropPaddingY);
        }

        final JSONObject jsonCropOffset = jsonCutoutConfig.optJSONObject("cropOffset");
        if (jsonCropOffset != null) {
            cropOffsetX = jsonCropOffset.optInt("x", cropOffsetX);
            cropOffsetY = jsonCropOffset.optInt("y", cropOffsetY);
        }

        String outerColorString = jsonCutoutConfig.optString("outerColor");
        if (!outerColorString.isEmpty()) {
            // outerAlpha is only read when outerColor is present; without outerColor the alpha
            // factor stays 0.
            alphaFactor = (float) jsonCutoutConfig.optDouble("outerAlpha", 0.0f);
            if (alphaFactor > 0) {
                // The factor is scaled to 0..255 and truncated. For example, 0.5 gives 127, which
                // is "7f", and 0.02 gives 5, which is "5".
                alphaString = Integer.toHexString((int) (alphaFactor * 255f));
                // the alpha must take two hex digits in front of the color
                if (alphaString.length() == 1) {
                    alphaString = "0" + alphaString;
                }
            }
            // With no alpha prefix, a six-digit color parses as opaque. With a prefix, "7f" plus
            // "000000" gives half-transparent black.
            outerColor = Color.parseColor("#" + alphaString + outerColorString);
            cutoutOuterColorString = outerColorString;
        }

        // Start/stop animation
        String animation = jsonCutoutConfig.optString("animation");
        if (animation != null && !animation.isEmpty()) {
            try {
                // The name must match an enum constant in any case, so "none" is accepted as well
                // as "fade" and "zoom".
                animationStyle = AnimationStyle.valueOf(animation.toUpperCase());
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException("The specified animation style does not exist. Available styles: FADE, ZOOM");
            }
        }

        // Feedback Stroke Color
        final String feedbackStrokeColorString = jsonCutoutConfig.optString("feedbackStrokeColor");
        if (!feedbackStrokeColorString.isEmpty()) {
            // Same format as strokeColor: hex digits without '#'.
            feedbackStrokeColor = Color.parseColor("#" + feedbackStrokeColorString);
            this.feedbackStrokeColorString = feedbackStrokeColorString;
        }

        final Resources resources = context.getResources();

        // Background image as drawable:
        final String drawableString = jsonCutoutConfig.optString("image");
        // The image key is ignored unless the style is IMAGE, so a rect cutout never loads a
        // drawable.
        if (!drawableString.isEmpty() && style == CutoutStyle.IMAGE) {
            // getIdentifier returns 0 when no drawable resource has that name in the app's
            // package.
            int drawableId = resources.getIdentifier(drawableString, "drawable", context.getPackageName());
            if (drawableId == 0) {
                throw new IllegalArgumentException("No drawable was found for the given " +
                        "overlayImage: " + drawableString);
            } else {
                drawable = resources.getDrawable(drawableId);
            }
        }
    }

    /**
     * Returns the alpha factor of the outer color
     * @return the value read from outerAlpha, or 0 if none was set
     */
    public float getAlphaFactor() {
        return alphaFactor;
    }

    public String getAlphaString() {
        return alphaString;
    }

    /**
     * Return the cutout alignment in the view
     */
    public CutoutAlignment getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment of the cutout within the view
     * @param alignment the alignment of the cutout within the view
     */
    public void setAlignment(CutoutAlignment alignment) {
        this.alignment = alignment;
    }

    public int getMaxWidthPercent() {
        return maxWidthPercent;
    }

    public void setMaxWidthPercent(int maxWidthPercent) {
        this.maxWidthPercent = maxWidthPercent;
    }

    public int getMaxHeightPercent() {
        return maxHeightPercent;
    }

    public void setMaxHeightPercent(int maxHeightPercent) {
        this.maxHeightPercent = maxHeightPercent;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int widthInDp) {
        this.width = widthInDp;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public CutoutStyle getStyle() {
        return style;
    }

    public void setStyle(CutoutStyle style) {
        this.style = style;
    }

    public int getCornerRadiusInDp() {
        return cornerRadiusInDp;
    }

    public int getCornerRadiusInPix(Context context) {
        // Divides the result of DimensUtil.getPixFromDp by the display density and truncates it to
        // int. This differs from CutoutRect, which uses the getPixFromDp result undivided for its
        // own radius.
        return (int) (DimensUtil.getPixFromDp(context, cornerRadiusInDp) / context.getResources().getDisplayMetrics().density);
    }

    public void setCornerRadiusInDp(int cornerRadiusInDp) {
        this.cornerRadiusInDp = cornerRadiusInDp;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getStrokeWidthInDp() {
        return strokeWidthInDp;
    }

    public void setStrokeWidthInDp(int strokeWidthInDp) {
        this.strokeWidthInDp = strokeWidthInDp;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getCropPaddingX() {
        return cropPaddingX;
    }

    public void setCropPaddingX(int cropPaddingX) {
        this.cropPaddingX = cropPaddingX;
    }

    public int getCropPaddingY() {
        return cropPaddingY;
    }

    public void setCropPaddingY(int cropPaddingY) {
        this.cropPaddingY = cropPaddingY;
    }

    public int getCropOffsetX() {
        return cropOffsetX;
    }

    public void setCropOffsetX(int cropOffsetX) {
        this.cropOffsetX = cropOffsetX;
    }

    public int getCropOffsetY() {
        return cropOffsetY;
    }

    public void setCropOffsetY(int cropOffsetY) {
        this.cropOffsetY = cropOffsetY;
    }

    public int getOuterColor() {
        return outerColor;
    }

    public void setOuterColor(int outerColor) {
        this.outerColor = outerColor;
    }

    public int getFeedbackStrokeColor() {
        return feedbackStrokeColor;
    }

    public void setFeedbackStrokeColor(int color) {
        this.feedbackStrokeColor = color;
    }

    public int getCutoutStrokeWidthInPix(Context context) {
        // Same conversion as getCornerRadiusInPix: the getPixFromDp result is divided by density
        // and truncated.
        return (int) (DimensUtil.getPixFromDp(context, strokeWidthInDp) / context.getResources().getDisplayMetrics().density);
    }

    public String getCutoutStrokeColorString() {
        return cutoutStrokeColorString;
    }

    public void setInactiveStrokeColorForDelay(String color) {
        this.inactiveStrokeColorForDelay = color;
    }

    public String getInactiveStrokeColorForDelay() {
        return inactiveStrokeColorForDelay;
    }

    public void setCutoutStrokeColorString(String cutoutStrokeColorString) {
        this.cutoutStrokeColorString = cutoutStrokeColorString;
    }

    public String getFeedbackStrokeColorString() {
        return feedbackStrokeColorString;
    }

    public void setFeedbackStrokeColorString(String feedbackStrokeColorString) {
        this.feedbackStrokeColorString = feedbackStrokeColorString;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public String getCutoutOuterColorString() {
        return cutoutOuterColorString;
    }

    public void setCutoutOuterColorString(String cutoutOuterColorString) {
        this.cutoutOuterColorString = cutoutOuterColorString;
    }

    public AnimationStyle getAnimationStyle() {
        return animationStyle;
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
        this.animationStyle = animationStyle;
    }
}
