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

    @Test
    public void runsItsPluginsOneAfterAnotherAndGivesOneResult() throws Exception {
        ScanView scanView = new ScanView(context);
        scanView.init(new JSONObject("{\"serialViewPluginComposite\":{\"id\":\"serial\",\"viewPlugins\":["
                + "{\"viewPlugin\":{\"plugin\":{\"id\":\"vin\",\"ocrPlugin\":{\"vinConfig\":{}}}}},"
                + "{\"viewPlugin\":{\"plugin\":{\"id\":\"code\",\"barcodePlugin\":{}}}}]}}"), null);
        SerialScanViewComposite composite = (SerialScanViewComposite) scanView.getScanViewPlugin();
        List<ScanResult<?>> results = new ArrayList<>();
        composite.addScanResultListener(result -> results.add(result));
        assertEquals("vin", composite.getId());

        AbstractScanViewPlugin vin = composite.scanViewPlugins.get("vin");
        AbstractScanViewPlugin code = composite.scanViewPlugins.get("code");
        try {
            vin.getScanPlugin().onResult("WVWZZZ1JZXW000001", null, 90);
        } catch (RuntimeException refused) {
            // the next plug-in starts behind the licence check, which refuses
            assertTrue(refused.getMessage().startsWith("licence key refused"));
        }
        assertEquals("code", composite.getId());
        assertTrue(results.isEmpty());

        code.getScanPlugin().onResult("4006381333931", null, 95);
        assertEquals(1, results.size());
        List<?> parts = (List<?>) results.get(0).getResult();
        assertEquals("WVWZZZ1JZXW000001", ((ScanResult<?>) parts.get(0)).getResult());
        assertEquals("4006381333931", ((ScanResult<?>) parts.get(1)).getResult());
    }
}
