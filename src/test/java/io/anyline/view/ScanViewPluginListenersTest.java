/*
 * Checks how callbacks on the scan plug-in reach the listeners of its OCR view plug-in, and what a
 * result sets off besides. Infos, skipped runs and results go to their own listeners in the order
 * they happen, while debug values and skipped runs also reach the debug listener. A result makes
 * the view plug-in vibrate and beep when its config asks for it, and stay quiet under a default
 * config. Both tests init a ScanView from the VIN asset shared with ScanViewTest and call the scan
 * plug-in's callbacks by hand.
 */
package io.anyline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Vibrator;

import at.bravalia.anyline.AnylineDebugListener;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.util.SoundUtil;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanInfo;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ScanRunSkippedReason;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanViewPluginListenersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh 64 by 16 bitmap, for calls where only the presence of an image matters.
     */
    private static AnylineImage image() {
        return new AnylineImage(Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void resultsInfosAndSkippedRunsReachTheViewPluginsListeners() throws Exception {
        ScanView scanView = new ScanView(context);
        scanView.init(ScanViewTest.CONFIG, null);
        OcrScanViewPlugin viewPlugin = (OcrScanViewPlugin) scanView.getScanViewPlugin();
        AbstractScanPlugin plugin = viewPlugin.getScanPlugin();
        // One list serves all three listener kinds, so the test checks the order of delivery
        // across them as well as each value.
        List<Object> heard = new ArrayList<>();
        ScanResultListener<ScanResult<String>> results = result -> heard.add(result);
        viewPlugin.addScanResultListener(results);
        viewPlugin.addScanInfoListener(info -> heard.add(info));
        viewPlugin.addScanRunSkippedListener(reason -> heard.add(reason));
        List<String> debug = new ArrayList<>();
        viewPlugin.setDebugListener(new AnylineDebugListener() {
            public void onDebug(String name, Object value) {
                debug.add(name + "=" + value);
            }

            public void onRunSkipped(RunFailure failure) {
                debug.add("skipped " + failure);
            }
        });

        // The calls run as info, image info, skipped run, result, then a second result after the
        // result listener is gone; heard must end with four entries, since the second result
        // reaches no listener.
        plugin.onInfo("$brightness", 120);
        plugin.onInfo("$image", image());
        plugin.onRunSkipped(new RunFailure(5012, "too dark"));
        plugin.onResult("WVWZZZ1JZXW000001", image(), 87);
        viewPlugin.removeScanResultListener(results);
        plugin.onResult("WVWZZZ1JZXW000002", image(), 90);

        assertEquals("$brightness", ((ScanInfo) heard.get(0)).getKey());
        assertEquals(120, ((ScanInfo) heard.get(0)).getValue());
        assertEquals("$image", ((ScanInfo) heard.get(1)).getKey());
        assertEquals(5012, ((ScanRunSkippedReason) heard.get(2)).getCode());
        assertEquals("too dark", ((ScanRunSkippedReason) heard.get(2)).getText());
        ScanResult<?> result = (ScanResult<?>) heard.get(3);
        assertEquals("WVWZZZ1JZXW000001", result.getResult());
        // The plug-in id VIN comes from the asset config, not from the call.
        assertEquals("VIN", result.getPluginId());
        assertEquals(Integer.valueOf(87), result.getConfidence());
        assertEquals(4, heard.size());
        // images are not debug variables
        assertEquals(Arrays.asList("$brightness=120", "skipped 5012: too dark"), debug);
    }

    @Test
    public void beepsAndVibratesOnAResultAsConfigured() throws Exception {
        ScanView scanView = new ScanView(context);
        scanView.init(ScanViewTest.CONFIG, null);
        OcrScanViewPlugin viewPlugin = (OcrScanViewPlugin) scanView.getScanViewPlugin();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator must report that it has hardware before the result, or no vibration
        // could be recorded.
        shadowOf(vibrator).setHasVibrator(true);

        viewPlugin.getScanPlugin().onResult("WVWZZZ1JZXW000001", image(), 87);

        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // The sound pool is a private field of SoundUtil, held in the private soundUtil field of
        // AbstractScanViewPlugin, so both are opened by reflection to ask the shadow pool which
        // path it played.
        Field sound = AbstractScanViewPlugin.class.getDeclaredField("soundUtil");
        sound.setAccessible(true);
        Field pool = SoundUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(sound.get(viewPlugin));
        // The beep is expected to play from a wav file in the app's cache directory, not from the
        // asset path.
        String copy = context.getCacheDir() + "/anyline_sounds_beep.wav";
        assertTrue(shadowOf(soundPool).wasPathPlayed(copy));

        // A ScanViewPluginConfig built without JSON must not vibrate on a result; cancel first
        // clears the earlier vibration so the assertion sees only this result's effect.
        ScanViewPluginConfig quiet = new ScanViewPluginConfig();
        OcrScanViewPlugin silent = new OcrScanViewPlugin(context, "key", new io.anyline.plugin.ocr.AnylineVINConfig(), quiet, "quiet");
        vibrator.cancel();
        silent.getScanPlugin().onResult("X", image(), 1);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
