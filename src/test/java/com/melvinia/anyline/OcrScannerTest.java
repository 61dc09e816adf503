/*
 * Tests OcrScanner by building it from a config JSON and a licence key, reaching into its scan
 * view's OCR plug-in, and feeding results straight into that plug-in to check what the listener
 * hears. The last test checks the errors reported for a refused licence and for refused configs.
 */
package com.melvinia.anyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import at.bravalia.anyline.models.AnylineImage;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OcrScannerTest {

    /**
     * Smallest config with an OCR plug-in: a view plug-in wrapping a plug-in whose ocrPlugin holds
     * a vinConfig.
     */
    private static final String VIN = "{\"viewPlugin\":{\"plugin\":{\"id\":\"VIN\",\"ocrPlugin\":{\"vinConfig\":{}}}}}";

    /**
     * Each callback is recorded with a success or error prefix, so the order and the kind of
     * callbacks are checked together.
     */
    private final List<String> heard = new ArrayList<>();
    private final OcrScannerListener listener = new OcrScannerListener() {
        public void success(String result) {
            heard.add("success " + result);
        }

        public void error(String error) {
            heard.add("error " + error);
        }
    };

    @Test
    public void answersTheRecognisedText() {
        OcrScanner scanner = new OcrScanner(RuntimeEnvironment.getApplication(), VIN, "key", listener);
        // The casts assume the scanner's view plug-in is an OcrScanViewPlugin, which these tests
        // rely on the VIN config producing.
        AbstractScanPlugin plugin = ((OcrScanViewPlugin) scanner.getScanView().getScanViewPlugin()).getScanPlugin();
        assertEquals("key", plugin.getAnylineController().getLicenseKey());
        // the engine's result, behind the licence check; by default the plug-in stops on it
        plugin.onResult("WVWZZZ1JZXW000001", new AnylineImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), 90);
        assertEquals(List.of("success {\"processedText\":\"WVWZZZ1JZXW000001\"}"), heard);
        assertTrue(plugin.isCancelOnResult());
    }

    @Test
    public void goesOnScanningAfterAResultWhenTheConfigSaysSo() {
        OcrScanner scanner = new OcrScanner(RuntimeEnvironment.getApplication(),
                VIN.replace("{\"plugin\"", "{\"cancelOnResult\":false,\"plugin\""), "key", listener);
        AbstractScanPlugin plugin = ((OcrScanViewPlugin) scanner.getScanView().getScanViewPlugin()).getScanPlugin();
        AnylineImage image = new AnylineImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        plugin.onResult("WVWZZZ1JZXW000001", image, 90);
        plugin.onResult("WVWZZZ1JZXW000002", image, 90);
        assertEquals(List.of("success {\"processedText\":\"WVWZZZ1JZXW000001\"}",
                "success {\"processedText\":\"WVWZZZ1JZXW000002\"}"), heard);
        assertFalse(plugin.isCancelOnResult());
    }

    @Test
    public void answersWhyItRefuses() {
        // start, not the constructor, reports the licence refusal, here with the reason
        // LicenseNotInitialized.
        new OcrScanner(RuntimeEnvironment.getApplication(), VIN, "key", listener).start();
        assertEquals(List.of("error licence refused: LicenseNotInitialized"), heard);
        heard.clear();
        // A config without an ocrPlugin is refused in the constructor itself, before start.
        new OcrScanner(RuntimeEnvironment.getApplication(), "{\"viewPlugin\":{\"plugin\":{\"meterPlugin\":{}}}}", "key", listener);
        assertEquals(List.of("error config refused: no OCR plug-in"), heard);
        heard.clear();
        new OcrScanner(RuntimeEnvironment.getApplication(), "{not json", "key", listener);
        // Only the prefix is checked, as the rest of the message comes from the JSON parser.
        assertTrue(heard.get(0).startsWith("error config refused: "));
    }
}
