/*
 * Builds ID view plug-ins from JSON and starts them until the licence check refuses. The tests
 * then read what start left on the engine controller: the start variables, the command file and
 * the licence features asked for. Each config kind is checked for its own variables and features
 * and for the result type onResult hands to listeners: the zone, a Belgian or German driving
 * licence, and the German ID front. In the second test one results list is shared by two plug-ins,
 * so its indexes follow the order the results arrive in.
 */
package io.anyline.plugin.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import at.bravalia.anyline.core.AnylineController;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineRawResult;
import at.bravalia.anyline.modules.mrz.Identification;

import io.anyline.plugin.ScanResult;
import io.anyline.util.LicenseFeature;
import io.anyline.view.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdScanPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private IdScanViewPlugin parse(String idPlugin) throws Exception {
        // Wraps the given idPlugin JSON under the plug-in id ID, with "key" as the licence key.
        return (IdScanViewPlugin) JsonParser.parseViewPlugin(new JSONObject(
                "{\"plugin\":{\"id\":\"ID\",\"idPlugin\":" + idPlugin + "}}"), "key", context);
    }

    /** Starts the plug-in, which sets its start variables, then asks the licence check and is refused. */
    private static AnylineController startBehindTheLicence(IdScanViewPlugin viewPlugin) {
        // A refusal with any other message fails the assertion. If start returns normally, the
        // controller is read just the same.
        try {
            viewPlugin.getScanPlugin().start();
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage().startsWith("licence key refused"));
        }
        return viewPlugin.getScanPlugin().getAnylineController();
    }

    private static List<String> features(AnylineController engine) {
        List<String> names = new ArrayList<>();
        for (LicenseFeature feature : engine.getLicenseFeatures()) {
            // Joins module, name and value with slashes, so an empty value leaves a trailing
            // slash, as in ID/mrz/.
            names.add(feature.moduleIdentifier + "/" + feature.featureName + "/" + feature.featureValue);
        }
        return names;
    }

    private static AnylineImage image() {
        return new AnylineImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void mrzOptionsBecomeStartVariablesAndAResultAnIdentificationWithAFace() throws Exception {
        IdScanViewPlugin viewPlugin = parse("{\"mrzConfig\":{\"strictMode\":true,\"cropAndTransformID\":true,"
                + "\"faceDetection\":true,\"minConfidence\":60,\"mrzFieldScanOptions\":{\"surname\":\"mandatory\","
                + "\"personalNumber\":\"disabled\"},\"mrzMinFieldConfidences\":{\"documentNumber\":90}}}");
        Map<String, Object> variables = startBehindTheLicence(viewPlugin).getStartVariables();
        // mandatory maps to 0 and disabled to 2; a field the JSON leaves out, here givenNames,
        // gets no variable.
        assertEquals(0, variables.get("$surnameScanOption"));
        assertEquals(2, variables.get("$personalNumberScanOption"));
        assertFalse(variables.containsKey("$givenNamesScanOption"));
        // A per-field minimum is named after its field, as in $documentNumberMinConfidence.
        assertEquals(90, variables.get("$documentNumberMinConfidence"));
        assertEquals(60, variables.get("$minConfidence"));
        // strictMode and cropAndTransformID each become 1, and $reportingEnabled is 1 although the
        // JSON sets no such option.
        assertEquals(1, variables.get("$isCheckDigitValidationStrict"));
        assertEquals(1, variables.get("$transformId"));
        assertEquals(1, variables.get("$reportingEnabled"));
        // The order is checked too: the zone feature comes first, then one each for strict mode
        // and cropping, and face detection adds none.
        assertEquals(List.of("ID/mrz/", "ID/strictMode/", "ID/idRectification/"),
                features(viewPlugin.getScanPlugin().getAnylineController()));

        List<ScanResult<?>> results = new ArrayList<>();
        viewPlugin.addScanResultListener(result -> results.add((ScanResult<?>) result));
        Map<String, String> fields = new HashMap<>();
        fields.put("documentNumber", "C01X00T47");
        fields.put("surname", "MUSTERMANN");
        // The raw fields land in an Identification. With faceDetection set it carries a face
        // image, while the German licence below, configured without it, has none.
        viewPlugin.getScanPlugin().onResult(new AnylineRawResult(fields), image(), 95);
        Identification identification = (Identification) results.get(0).getResult();
        assertEquals("C01X00T47", identification.getDocumentNumber());
        assertEquals("MUSTERMANN", identification.getSurname());
        assertNotNull(identification.getFaceImage());
        // The confidence passes through unchanged as an Integer.
        assertEquals(Integer.valueOf(95), results.get(0).getConfidence());
    }

    @Test
    public void drivingLicencesAndGermanIdsUseTheirOwnCommandFilesAndFeatures() throws Exception {
        IdScanViewPlugin belgian = parse("{\"drivingLicenseConfig\":{\"scanMode\":\"be\"}}");
        // scanMode be selects the Belgian command file when the JSON is parsed.
        assertEquals("anyline/module_id/anyline_driving_license_belgium.ale",
                belgian.getScanPlugin().getAnylineController().getCmdFile());
        ((IdScanPlugin) belgian.getScanPlugin()).setIdConfig(new MrzConfig());
        assertEquals("anyline/module_id/mrz_scanning.ale", belgian.getScanPlugin().getAnylineController().getCmdFile());

        IdScanViewPlugin german = parse("{\"drivingLicenseConfig\":{\"scanMode\":\"de\"}}");
        Map<String, Object> variables = startBehindTheLicence(german).getStartVariables();
        // Mode de turns automatic country detection off and fixes $detectedCountry to 1.
        assertEquals(0, variables.get("$isAutoCountryDetection"));
        assertEquals(1, variables.get("$detectedCountry"));
        // no minConfidence given: the module's own minimum stays
        assertFalse(variables.containsKey("$minConfidence"));
        // A single feature with the value EU, unlike the zone features, whose values are empty.
        assertEquals(List.of("ID/drivingLicense/EU"), features(german.getScanPlugin().getAnylineController()));
        List<ScanResult<?>> results = new ArrayList<>();
        german.addScanResultListener(result -> results.add((ScanResult<?>) result));
        Map<String, String> fields = new HashMap<>();
        fields.put("surname", "MUSTER");
        german.getScanPlugin().onResult(new AnylineRawResult(fields), image(), 80);
        // A licence result arrives as a DrivingLicenseIdentification.
        DrivingLicenseIdentification licence = (DrivingLicenseIdentification) results.get(0).getResult();
        assertEquals("MUSTER", licence.getSurname());
        assertNull(licence.getFaceImage());

        IdScanViewPlugin front = parse("{\"germanIdFrontConfig\":{}}");
        AnylineController engine = startBehindTheLicence(front);
        // An empty germanIdFrontConfig is enough to select the ID front command file and the
        // NAT_ID feature.
        assertEquals("anyline/module_id/anyline_german_id_front.ale", engine.getCmdFile());
        assertFalse(engine.getStartVariables().containsKey("$minConfidence"));
        assertEquals(List.of("ID/NAT_ID/"), features(engine));
        // The shared list already holds the licence result at index 0, so this plug-in's result
        // lands at index 1; the earlier fields map is reused.
        front.addScanResultListener(result -> results.add((ScanResult<?>) result));
        front.getScanPlugin().onResult(new AnylineRawResult(fields), image(), 70);
        assertTrue(results.get(1).getResult() instanceof GermanIdFrontIdentification);
    }
}
