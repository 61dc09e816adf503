package at.bravalia.anyline.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Plays short sounds from the app's assets. */
public class SoundUtil {

    private final Context context;
    private final SoundPool soundPool;
    private final Map<String, Integer> sounds = new HashMap<>();

    public SoundUtil(Context context) {
        this.context = context;
        // Only one stream plays at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
    }

    /** Loads the sound; the pool reads it from a copy in the app's cache. */
    public void loadSoundFromAssets(String assetPath) throws IOException {
        // Flattens the asset path to one file name in the cache directory. For example,
        // "sounds/beep.wav" becomes "sounds_beep.wav".
        File copy = new File(context.getCacheDir(), assetPath.replace('/', '_'));
        // Copied because the pool loads from a file path, and an asset is not a plain file.
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        }
        // Loading is asynchronous, so a sound played right after this may be silent. Loading the
        // same path again replaces its id.
        sounds.put(assetPath, soundPool.load(copy.getPath(), 1));
    }

    /** Plays a loaded sound once; a sound never loaded is ignored. */
    public void playSound(String assetPath) {
        Integer id = sounds.get(assetPath);
        if (id != null) {
            // Full volume on both channels, priority 1, no loop (one play) and normal rate.
            soundPool.play(id, 1f, 1f, 1, 0, 1f);
        }
    }
}
