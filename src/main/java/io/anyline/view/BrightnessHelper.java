package io.anyline.view;

import android.content.Context;

/**
 * Tells from the brightness of successive frames whether the scene is too dark or too bright.
 * A feedback changes only after a number of frames in a row agree: that many below the "not
 * enough light" level make it TOO_DARK, above the "too much light" level TOO_BRIGHT, and at or
 * above the "enough light" level OK. Once too dark (the flash may be on), a frame must be brighter
 * by the range to count as enough or too much.
 */
public class BrightnessHelper {

    public enum BrightnessFeedback {
        TOO_DARK, OK, TOO_BRIGHT
    }

    /** Hears each change of the feedback. */
    public interface BrightnessListener {
        void onBrightnessFeedback(BrightnessFeedback feedback);
    }

    private final BrightnessListener listener;
    /**
     * Defaults: too dark below 40, enough from 60, too bright above 220, a range of 20, and 5
     * frames in a row for each feedback.
     */
    private int notEnoughLightLevel = 40;
    private int enoughLightLevel = 60;
    private int tooMuchLightLevel = 220;
    private int levelRange = 20;
    private int darkFrames = 5;
    private int enoughFrames = 5;
    private int brightFrames = 5;
    private BrightnessFeedback feedback = BrightnessFeedback.OK;
    private BrightnessFeedback candidate;
    private int count;

    public BrightnessHelper(BrightnessListener listener) {
        this.listener = listener;
    }

    /** Starts a new measurement: earlier frames no longer count. */
    public void start(Context context) {
        // The context is not used, and the current feedback stays; only the run in progress is
        // dropped.
        candidate = null;
        count = 0;
    }

    public void stop() {
        // Same as start: the feedback stays as it was.
        candidate = null;
        count = 0;
    }

    public BrightnessFeedback getBrightnessFeedback() {
        return feedback;
    }

    /**
     * Synchronized, so frames from several threads count one at a time; the listener is called
     * while the lock is held.
     */
    public synchronized void addBrightnessCount(double brightness) {
        // While TOO_DARK every level rises by the range: with defaults, a frame must reach 80 to
        // count as OK, and one of 70 counts for nothing.
        int margin = feedback == BrightnessFeedback.TOO_DARK ? levelRange : 0;
        BrightnessFeedback seen;
        int needed;
        if (brightness < notEnoughLightLevel + margin) {
            seen = BrightnessFeedback.TOO_DARK;
            needed = darkFrames;
        } else if (brightness > tooMuchLightLevel + margin) {
            seen = BrightnessFeedback.TOO_BRIGHT;
            needed = brightFrames;
        } else if (brightness >= enoughLightLevel + margin) {
            seen = BrightnessFeedback.OK;
            needed = enoughFrames;
        } else {
            // Frames between the two lower levels (40 to 59 by default) count for nothing and
            // leave the run as it is.
            return;
        }
        // A frame of another kind starts a new run at 1.
        count = seen == candidate ? count + 1 : 1;
        candidate = seen;
        // The listener hears only changes; a run that agrees with the current feedback stays
        // silent.
        if (count >= needed && seen != feedback) {
            feedback = seen;
            listener.onBrightnessFeedback(seen);
        }
    }

    public void setLevelsForAutoFlash(int notEnoughLight, int enoughLight, int tooMuchLight, int range) {
        // The range applies only while the feedback is TOO_DARK.
        notEnoughLightLevel = notEnoughLight;
        enoughLightLevel = enoughLight;
        tooMuchLightLevel = tooMuchLight;
        levelRange = range;
    }

    /** How many frames in a row make each feedback; the range is not a count and is ignored. */
    public void setCountsForAutoFlash(int notEnoughLight, int enoughLight, int tooMuchLight, int range) {
        // A count of 0 or 1 lets a single frame change the feedback.
        darkFrames = notEnoughLight;
        enoughFrames = enoughLight;
        brightFrames = tooMuchLight;
    }
}
