package com.melvinia.anyline;

import android.graphics.Bitmap;

import at.bravalia.anyline.models.AnylineImage;

import io.anyline.plugin.ocr.OcrScanViewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the scripts' part for the OCR scanner: creates it with a VIN config, shows that the
 * licence is refused, then hands its plug-in one engine result behind the check and prints what
 * success receives.
 * Run with: mvn -q test -Dtest=OcrScannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class OcrScannerExample {

    @Test
    public void scanAVin() {
        OcrScannerListener listener = new OcrScannerListener() {
            public void success(String result) {
                System.out.println("success: " + result);
            }

            public void error(String error) {
                System.out.println("error: " + error);
            }
        };
        // One VIN plug-in with an empty vinConfig, and a rectangular cutout centred in the view.
        String config = "{\"viewPlugin\":{\"plugin\":{\"id\":\"VIN\",\"ocrPlugin\":{\"vinConfig\":{}}},"
                + "\"cutoutConfig\":{\"style\":\"rect\",\"alignment\":\"center\"}}}";
        // The licence check refuses this key, as the class comment notes.
        OcrScanner scanner = new OcrScanner(RuntimeEnvironment.getApplication(), config, "my-licence-key", listener);
        // The result below goes straight to the scan plug-in, so success is reached even though
        // the start was refused.
        scanner.start();

        // what the engine would hand the plug-in for a frame with a VIN in the cutout
        ((OcrScanViewPlugin) scanner.getScanView().getScanViewPlugin()).getScanPlugin()
                .onResult("WVWZZZ1JZXW000001", new AnylineImage(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888)), 93);
    }
}
