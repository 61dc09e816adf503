/*
 * Checks that the JSON parser builds licence plate, barcode and meter view plug-ins from their
 * plug-in blocks, and that each passes its options to the engine as start variables or a command
 * file. resultFor feeds a raw engine result with one key into a plug-in and reads back what its
 * listener heard, which shows that each plug-in picks its text out of the key it expects. Unknown
 * option values must make parsing throw a RuntimeException that names the value. A last test shows
 * which of two cancelOnResult keys a view plug-in config obeys.
 */
package io.anyline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import at.bravalia.anyline.core.AnylineController;
import at.bravalia.anyline.models.AnylineRawResult;

import io.anyline.plugin.ScanResult;
import io.anyline.plugin.barcode.BarcodeScanViewPlugin;
import io.anyline.plugin.licenseplate.LicensePlateScanViewPlugin;
import io.anyline.plugin.meter.MeterScanViewPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonParserPluginsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The whole string is the view plug-in JSON, so callers write the outer plugin object
     * themselves and may leave out its id.
     */
    private AbstractScanViewPlugin parse(String viewPlugin) throws Exception {
        return JsonParser.parseViewPlugin(new JSONObject(viewPlugin), "key", context);
    }

    private static AnylineController engine(AbstractScanViewPlugin plugin) {
        return plugin.getScanPlugin().getAnylineController();
    }

    /** The result the listener hears for this engine output. */
    private static Object resultFor(AbstractScanViewPlugin plugin, String key, String value) {
        List<ScanResult<?>> results = new ArrayList<>();
        plugin.addScanResultListener(result -> results.add(result));
        plugin.getScanPlugin().onResult(new AnylineRawResult(Collections.singletonMap(key, value)), null, 90);
        return results.get(0).getResult();
    }

    @Test
    public void licencePlatesReadTheCountryInAnyCase() throws Exception {
        // "greatbritain" must become GB and "NorwaySpecial" N_SPECIAL, so the mode name is matched
        // whatever its case and mapped to a short country code.
        AbstractScanViewPlugin plate = parse("{\"plugin\":{\"id\":\"LP\",\"licensePlatePlugin\":{\"scanMode\":\"greatbritain\"}}}");
        assertTrue(plate instanceof LicensePlateScanViewPlugin);
        assertEquals("GB", engine(plate).getStartVariables().get("$scanCountry"));
        assertEquals("N_SPECIAL", engine(parse("{\"plugin\":{\"licensePlatePlugin\":{\"scanMode\":\"NorwaySpecial\"}}}"))
                .getStartVariables().get("$scanCountry"));
        assertEquals("W-12345X", resultFor(plate, "plate", "W-12345X"));
        // An unknown country has to fail while parsing, with the rejected value in the message.
        try {
            parse("{\"plugin\":{\"licensePlatePlugin\":{\"scanMode\":\"Atlantis\"}}}");
            fail("an unknown country was taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Atlantis"));
        }
    }

    @Test
    public void barcodesReadTheirFormats() throws Exception {
        AbstractScanViewPlugin barcode = parse("{\"plugin\":{\"id\":\"BC\",\"barcodePlugin\":"
                + "{\"barcodeFormatOptions\":[\"QR_CODE\",\"EAN_13\"]}}}");
        assertTrue(barcode instanceof BarcodeScanViewPlugin);
        // The formats reach the engine joined by commas in the order given; a block without
        // barcodeFormatOptions falls back to a default list that includes DATA_MATRIX.
        assertEquals("QR_CODE,EAN_13", engine(barcode).getStartVariables().get("$barcodeFormats"));
        assertTrue(((String) engine(parse("{\"plugin\":{\"barcodePlugin\":{}}}")).getStartVariables()
                .get("$barcodeFormats")).contains("DATA_MATRIX"));
        assertEquals("4006381333931", resultFor(barcode, "value", "4006381333931"));
        // Format names are matched with their exact case: "qr_code" is refused although QR_CODE is
        // taken.
        try {
            parse("{\"plugin\":{\"barcodePlugin\":{\"barcodeFormatOptions\":[\"qr_code\"]}}}");
            fail("a wrongly written format was taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("qr_code"));
        }
    }

    @Test
    public void metersReadTheirModeAndSerialNumberRules() throws Exception {
        // DIGITAL_METER selects the digital meter command file, and the serial number regex and
        // whitelist become $validationRegex and $charWhitelist.
        AbstractScanViewPlugin meter = parse("{\"plugin\":{\"meterPlugin\":{\"scanMode\":\"DIGITAL_METER\","
                + "\"serialNumberValidationRegex\":\"^[0-9]{8}$\",\"serialNumberCharWhitelist\":\"0123456789\"}}}");
        assertTrue(meter instanceof MeterScanViewPlugin);
        assertEquals("anyline/module_energy/digital_meter.ale", engine(meter).getCmdFile());
        assertEquals("^[0-9]{8}$", engine(meter).getStartVariables().get("$validationRegex"));
        assertEquals("0123456789", engine(meter).getStartVariables().get("$charWhitelist"));
        // no id: the plug-in is "unknown"
        assertEquals("unknown", meter.getId());
        assertEquals("012345.6", resultFor(meter, "reading", "012345.6"));
    }

    @Test
    public void cancelOnResultComesFromTheViewPluginBlock() throws Exception {
        // The top level says true and the viewPlugin block says false; the config reads false, so
        // the nested block wins.
        ScanViewPluginConfig config = new ScanViewPluginConfig(context, new JSONObject(
                "{\"cancelOnResult\":true,\"viewPlugin\":{\"cancelOnResult\":false}}"));
        assertFalse(config.isCancelOnResult());
    }
}
