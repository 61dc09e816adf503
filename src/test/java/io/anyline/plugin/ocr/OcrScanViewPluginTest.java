/*
 * Checks that the JSON parser turns each OCR config block into an OCR view plug-in whose engine
 * command file, start variables and cutout follow that block, and that a result handed to the scan
 * plug-in reaches the view plug-in's result listeners. Every plug-in is built by parse, which
 * wraps an ocrPlugin block in a plugin object with id OCR and licence key "key". The assertions
 * then read the engine's state through engine, so they test what the view plug-in passed down
 * rather than its own copy of the settings.
 */
package io.anyline.plugin.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import at.bravalia.anyline.core.AnylineController;
import at.bravalia.anyline.models.AnylineImage;

import io.anyline.plugin.ScanResult;
import io.anyline.view.CutoutConfig;
import io.anyline.view.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OcrScanViewPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The block is spliced into the JSON text as it stands, so it must itself be a valid JSON
     * object; the cast holds because the ocrPlugin key makes the parser build an OCR view plug-in.
     */
    private OcrScanViewPlugin parse(String ocrPlugin) throws Exception {
        return (OcrScanViewPlugin) JsonParser.parseViewPlugin(new JSONObject(
                "{\"plugin\":{\"id\":\"OCR\",\"ocrPlugin\":" + ocrPlugin + "}}"), "key", context);
    }

    private static AnylineController engine(OcrScanViewPlugin plugin) {
        return plugin.getScanPlugin().getAnylineController();
    }

    @Test
    public void eachConfigSetsUpThePluginAndItsCutout() throws Exception {
        OcrScanViewPlugin vin = parse("{\"vinConfig\":{}}");
        assertEquals("anyline/module_anyline_ocr/vin.ale", engine(vin).getCmdFile());
        CutoutConfig cutout = vin.getScanViewPluginConfig().getCutoutConfig();
        assertEquals(720, cutout.getWidth());
        assertEquals(6.88f, cutout.getRatio(), 0.001);

        // The vertical scan mode selects a command file of its own and a narrow cutout, 144 wide
        // with a ratio below one.
        OcrScanViewPlugin container = parse("{\"containerConfig\":{\"scanMode\":\"vertical\"}}");
        assertEquals("anyline/module_anyline_ocr/container_vertical.ale", engine(container).getCmdFile());
        assertEquals(144, container.getScanViewPluginConfig().getCutoutConfig().getWidth());
        assertEquals(0.2f, container.getScanViewPluginConfig().getCutoutConfig().getRatio(), 0.001);
        // assertSame proves that the view plug-in and its scan plug-in hold the very same config
        // object.
        assertSame(((OcrScanPlugin) container.getScanPlugin()).getAnylineOcrConfig(), container.getAnylineOcrConfig());

        OcrScanViewPlugin tin = parse("{\"tinConfig\":{\"scanMode\":\"dot\"}}");
        // The dot scan mode reaches the engine as the number 1, not as the text of the mode.
        assertEquals(1, engine(tin).getStartVariables().get("$tinScanMode"));
        assertEquals(90, tin.getScanViewPluginConfig().getCutoutConfig().getMaxWidthPercent());
        assertEquals(70, tin.getScanViewPluginConfig().getCutoutConfig().getMaxHeightPercent());

        OcrScanViewPlugin cattle = parse("{\"cattleTagConfig\":{}}");
        assertEquals("anyline/module_anyline_ocr/cattle_tag.ale", engine(cattle).getCmdFile());
        assertEquals(60, cattle.getScanViewPluginConfig().getCutoutConfig().getCropPaddingX());
        assertEquals(1.0f, cattle.getScanViewPluginConfig().getCutoutConfig().getRatio(), 0);

        OcrScanViewPlugin custom = parse("{\"ocrConfig\":{\"scanMode\":\"line\",\"charWhitelist\":\"0123456789\","
                + "\"minConfidence\":70}}");
        assertEquals("anyline/module_anyline_ocr/ocr_line.ale", engine(custom).getCmdFile());
        assertEquals("0123456789", engine(custom).getStartVariables().get("$charWhitelist"));
        assertEquals(70, engine(custom).getStartVariables().get("$minConfidence"));
        // In the custom OCR config the line mode becomes 0 in $scanMode, next to the whitelist and
        // the minimum confidence passed as given.
        assertEquals(0, engine(custom).getStartVariables().get("$scanMode"));

        // Setting a new config after parsing switches the engine to the cattle tag command file,
        // so the setter reaches the engine too.
        vin.setAnylineOcrConfig(new AnylineCattleTagConfig());
        assertEquals("anyline/module_anyline_ocr/cattle_tag.ale", engine(vin).getCmdFile());
    }

    @Test
    public void aResultCarriesTheRecognisedText() throws Exception {
        OcrScanViewPlugin vin = parse("{\"vinConfig\":{}}");
        List<ScanResult<String>> results = new ArrayList<>();
        vin.addScanResultListener(result -> results.add((ScanResult<String>) result));
        // The result is fed straight into the scan plug-in with confidence 91; results is read
        // right after, so the listener must be called before onResult returns, and the cutout
        // image keeps the bitmap's width of 80.
        vin.getScanPlugin().onResult("WVWZZZ1JZXW000001", new AnylineImage(
                Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888)), 91);
        assertEquals("WVWZZZ1JZXW000001", results.get(0).getResult());
        assertEquals(80, results.get(0).getCutoutImage().getWidth());
    }
}
