/*
 * Holds one plug-in result: the plug-in's id, an optional outline, the confidence, a cutout and a
 * full image, and the typed value. Every field is fixed at construction except the outline, which
 * a setter can replace later.
 */
package io.anyline.plugin;

import android.graphics.PointF;

import at.bravalia.anyline.models.AnylineImage;

import java.util.List;

/** A plug-in's result: what it found, where, how sure, and the images it found it in. */
public class ScanResult<T> {

    private final String pluginId;
    /**
     * Not final, unlike the rest: textResult in AbstractScanPlugin builds results with a null
     * outline, and setOutline can fill it in afterwards.
     */
    private List<PointF> outline;
    private final Integer confidence;
    private final AnylineImage cutoutImage;
    /**
     * May be null: textResult takes it from the image provider, which stays null until one is set.
     */
    private final AnylineImage fullImage;
    private final T result;

    public ScanResult(String pluginId, List<PointF> outline, Integer confidence, AnylineImage cutoutImage,
            AnylineImage fullImage, T result) {
        this.pluginId = pluginId;
        this.outline = outline;
        this.confidence = confidence;
        this.cutoutImage = cutoutImage;
        this.fullImage = fullImage;
        this.result = result;
    }

    public String getPluginId() {
        return pluginId;
    }

    public List<PointF> getOutline() {
        return outline;
    }

    public void setOutline(List<PointF> outline) {
        this.outline = outline;
    }

    public Integer getConfidence() {
        return confidence;
    }

    public AnylineImage getCutoutImage() {
        return cutoutImage;
    }

    public AnylineImage getFullImage() {
        return fullImage;
    }

    public T getResult() {
        return result;
    }
}
