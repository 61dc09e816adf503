/*
 * Checks serial composites of view plug-ins. A composite built from JSON runs the vin plug-in and
 * then the code plug-in, and its id follows the plug-in now running. Only when the last plug-in
 * gives a result does the composite report one result: a list of each part's result in order. The
 * other tests check that a nested composite's plug-ins stay out of the outer composite, and that
 * removing a plug-in drops its result from the combined list.
 */
package io.anyline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.anyline.plugin.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialScanViewCompositeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both are view plug-in blocks, reused as entries of viewPlugins arrays and parsed on their
     * own.
     */
    private static final String VIN = "{\"viewPlugin\":{\"plugin\":{\"id\":\"vin\",\"ocrPlugin\":{\"vinConfig\":{}}}}}";
    private static final String CODE = "{\"viewPlugin\":{\"plugin\":{\"id\":\"code\",\"barcodePlugin\":{}}}}";

    @Test
    public void runsItsPluginsOneAfterAnotherAndGivesOneResult() throws Exception {
        ScanView scanView = new ScanView(context);
        scanView.init(new JSONObject("{\"serialViewPluginComposite\":{\"id\":\"serial\",\"viewPlugins\":[" + VIN + "," + CODE + "]}}"), null);
        SerialScanViewComposite composite = (SerialScanViewComposite) scanView.getScanViewPlugin();
        List<ScanResult<?>> results = new ArrayList<>();
        composite.addScanResultListener(result -> results.add(result));
        assertEquals("vin", composite.getId());

        AbstractScanViewPlugin vin = composite.scanViewPlugins.get("vin");
        AbstractScanViewPlugin code = composite.scanViewPlugins.get("code");
        // Starting the next plug-in runs the licence check; the refusal is caught, so the test
        // goes on whether or not onResult throws.
        try {
            vin.getScanPlugin().onResult("WVWZZZ1JZXW000001", null, 90);
        } catch (RuntimeException refused) {
            // the next plug-in starts behind the licence check, which refuses
            assertTrue(refused.getMessage().startsWith("licence key refused"));
        }
        // After the first result the composite's id names the code plug-in, and nothing has been
        // reported yet.
        assertEquals("code", composite.getId());
        assertTrue(results.isEmpty());

        code.getScanPlugin().onResult("4006381333931", null, 95);
        assertEquals(1, results.size());
        // The combined result is a list of the parts' ScanResults, in the order of the viewPlugins
        // array.
        List<?> parts = (List<?>) results.get(0).getResult();
        assertEquals("WVWZZZ1JZXW000001", ((ScanResult<?>) parts.get(0)).getResult());
        assertEquals("4006381333931", ((ScanResult<?>) parts.get(1)).getResult());
    }

    @Test
    public void anOuterCompositeKeepsItsOwnPlugins() throws Exception {
        AbstractScanViewPluginComposite outer = (AbstractScanViewPluginComposite) JsonParser.init(new JSONObject(
                "{\"serialViewPluginComposite\":{\"id\":\"outer\",\"serialViewPluginComposite\":{\"id\":\"inner\",\"viewPlugins\":["
                        + CODE.replace("\"code\"", "\"other\"") + "]},\"viewPlugins\":[" + VIN + "," + CODE + "]}}"), null, context);
        // Only vin and code, in that order, belong to the outer composite; the inner composite's
        // "other" plug-in does not show up among them.
        assertEquals(List.of("vin", "code"), new ArrayList<>(outer.scanViewPlugins.keySet()));
    }

    @Test
    public void aRemovedPluginsResultNoLongerCounts() throws Exception {
        // Built by hand with a null licence key; vin gives its result before it is removed, yet
        // the combined result holds one part only.
        AbstractScanViewPluginComposite composite = new AbstractScanViewPluginComposite("both");
        AbstractScanViewPlugin vin = JsonParser.parseViewPlugin(new JSONObject(VIN).getJSONObject("viewPlugin"), null, context);
        AbstractScanViewPlugin code = JsonParser.parseViewPlugin(new JSONObject(CODE).getJSONObject("viewPlugin"), null, context);
        composite.add(vin);
        composite.add(code);
        List<ScanResult<?>> results = new ArrayList<>();
        composite.addScanResultListener(result -> results.add(result));
        vin.getScanPlugin().onResult("WVWZZZ1JZXW000001", null, 90);
        composite.remove(vin.getScanPlugin());
        code.getScanPlugin().onResult("4006381333931", null, 95);
        assertEquals(1, ((List<?>) results.get(0).getResult()).size());
    }
}
