/*
 * Gives the web overlay's scripts read access to a scan view's cutout settings by passing each
 * getter through to the wrapped CutoutConfig, some under other names. The pixel sizes take a
 * Context because the config converts them from density-independent units.
 */
package at.bravalia.anyline.camera;

import android.content.Context;

import io.anyline.view.CutoutConfig;

/** The cutout settings of a scan view, as the web overlay's scripts read them. */
public class AnylineViewConfig {

    public static final String TAG = AnylineViewConfig.class.getSimpleName();

    /**
     * Set once in the constructor and not checked for null, so every getter relies on a config
     * having been given.
     */
    private final CutoutConfig cutoutConfig;

    public AnylineViewConfig(CutoutConfig cutoutConfig) {
        this.cutoutConfig = cutoutConfig;
    }

    public String getCutoutOuterColorString() {
        return cutoutConfig.getCutoutOuterColorString();
    }

    public float getAlphaFactor() {
        return cutoutConfig.getAlphaFactor();
    }

    public CutoutConfig.AnimationStyle getCutoutAnimationStyle() {
        return cutoutConfig.getAnimationStyle();
    }

    public int getCutoutCornerRadiusInPix(Context context) {
        return cutoutConfig.getCornerRadiusInPix(context);
    }

    public String getCutoutStrokeColorString() {
        return cutoutConfig.getCutoutStrokeColorString();
    }

    public int getCutoutStrokeWidthInPix(Context context) {
        return cutoutConfig.getCutoutStrokeWidthInPix(context);
    }

    /**
     * Reads the cutout config's feedback stroke color under the name the overlay uses.
     */
    public String getCutoutFeedbackStrokeColorString() {
        return cutoutConfig.getFeedbackStrokeColorString();
    }
}
