/*
 * Parses the "camera" JSON object into preferred preview and picture sizes, zoom and focal-length
 * limits and lens facings. Each value falls back to its field's current value when its key is
 * absent, and a null object leaves every default in place. A private helper maps resolution names
 * to sizes, and lens facing names are stored upper-cased.
 */
package io.anyline.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The camera part of a view config ("camera"): captureResolution and pictureResolution ("480p",
 * "720p" or "1080p"), zoomGesture, zoomRatio, maxZoomRatio, focalLength, maxFocalLength,
 * defaultLensFacing and fallbackLensFacings.
 */
public class ScanViewCameraConfig implements IAnylineViewConfig {

    /**
     * Defaults: preview 1280x720 and picture 1920x1080, the same sizes that "720p" and "1080p"
     * give.
     */
    private int preferredPreviewWidth = 1280;
    private int preferredPreviewHeight = 720;
    private int preferredPictureWidth = 1920;
    private int preferredPictureHeight = 1080;
    private boolean zoomGestureEnabled;
    private float zoomRatio = 1f;
    private float maxZoomRatio = 1f;
    /**
     * Both focal lengths stay 0 when no key gives them.
     */
    private float focalLength;
    private float maxFocalLength;
    private String defaultLensFacing = "BACK";
    /**
     * Filled by init and returned as is by its getter; a second init call appends to the entries
     * already there rather than replacing them.
     */
    private final List<String> fallbackLensFacings = new ArrayList<>();

    public ScanViewCameraConfig() {
    }

    public ScanViewCameraConfig(Context context, JSONObject json) {
        init(context, json);
    }

    @Override
    public void init(Context context, JSONObject json) {
        if (json == null) {
            return;
        }
        // optString gives "" for an absent key, which falls to the helper's default branch and
        // keeps the current size.
        int[] preview = resolution(json.optString("captureResolution"), preferredPreviewWidth, preferredPreviewHeight);
        preferredPreviewWidth = preview[0];
        preferredPreviewHeight = preview[1];
        int[] picture = resolution(json.optString("pictureResolution"), preferredPictureWidth, preferredPictureHeight);
        preferredPictureWidth = picture[0];
        preferredPictureHeight = picture[1];
        // Each opt call takes the current field as its fallback, so an absent or unparsable value
        // leaves the field unchanged.
        zoomGestureEnabled = json.optBoolean("zoomGesture", zoomGestureEnabled);
        zoomRatio = (float) json.optDouble("zoomRatio", zoomRatio);
        maxZoomRatio = (float) json.optDouble("maxZoomRatio", maxZoomRatio);
        focalLength = (float) json.optDouble("focalLength", focalLength);
        maxFocalLength = (float) json.optDouble("maxFocalLength", maxFocalLength);
        // Upper-casing makes "back" and "BACK" both give "BACK"; the name is not checked against
        // any list.
        defaultLensFacing = json.optString("defaultLensFacing", defaultLensFacing).toUpperCase();
        JSONArray fallbacks = json.optJSONArray("fallbackLensFacings");
        // The null check runs on each pass, so an absent array adds nothing.
        for (int i = 0; fallbacks != null && i < fallbacks.length(); i++) {
            fallbackLensFacings.add(fallbacks.optString(i).toUpperCase());
        }
    }

    private static int[] resolution(String name, int width, int height) {
        // Matching ignores case, so "720P" gives 1280x720; any other name, "" included, returns
        // the width and height passed in.
        switch (name.toLowerCase()) {
            case "480p":
                return new int[] {640, 480};
            case "720p":
                return new int[] {1280, 720};
            case "1080p":
                return new int[] {1920, 1080};
            default:
                return new int[] {width, height};
        }
    }

    public int getPreferredPreviewWidth() {
        return preferredPreviewWidth;
    }

    public int getPreferredPreviewHeight() {
        return preferredPreviewHeight;
    }

    public int getPreferredPictureWidth() {
        return preferredPictureWidth;
    }

    public int getPreferredPictureHeight() {
        return preferredPictureHeight;
    }

    public boolean isZoomGestureEnabled() {
        return zoomGestureEnabled;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public float getMaxFocalLength() {
        return maxFocalLength;
    }

    public String getDefaultLensFacing() {
        return defaultLensFacing;
    }

    public List<String> getFallbackLensFacings() {
        return fallbackLensFacings;
    }
}
