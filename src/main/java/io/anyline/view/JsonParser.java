/*
 * Turns a JSON scan configuration into a scan view plugin, either a single one or a serial
 * composite of several. init looks for a non-null serialViewPluginComposite object. If it finds
 * one, it builds each listed entry with parseViewPlugin and adds them to the composite in array
 * order; otherwise it parses the single viewPlugin entry. parseViewPlugin first stores a
 * ScanViewPluginConfig in the shared static field, then reads the plugin object, picks one plugin
 * kind by key and configures it from optional sub-keys. Missing optional keys leave the plugin
 * defaults in place, while unknown enum names or an unrecognised plugin kind end in a
 * RuntimeException.
 */
package io.anyline.view;

import android.content.Context;
import android.util.Log;

import at.bravalia.anyline.camera.AnylineViewConfig;
import io.anyline.plugin.barcode.BarcodeFormat;
import io.anyline.plugin.barcode.BarcodeScanPlugin;
import io.anyline.plugin.barcode.BarcodeScanViewPlugin;
import io.anyline.plugin.document.DocumentScanPlugin;
import io.anyline.plugin.document.DocumentScanViewPlugin;
import io.anyline.plugin.id.DrivingLicenseConfig;
import io.anyline.plugin.id.DrivingLicenseFieldConfidences;
import io.anyline.plugin.id.DrivingLicenseFieldScanOptions;
import io.anyline.plugin.id.GermanIDFrontFieldConfidences;
import io.anyline.plugin.id.GermanIdFrontConfig;
import io.anyline.plugin.id.GermanIdFrontFieldScanOptions;
import io.anyline.plugin.id.IDFieldConfidences;
import io.anyline.plugin.id.IDFieldScanOptions;
import io.anyline.plugin.id.IdScanViewPlugin;
import io.anyline.plugin.id.MrzConfig;
import io.anyline.plugin.id.MrzFieldConfidences;
import io.anyline.plugin.id.MrzFieldScanOptions;
import io.anyline.plugin.licenseplate.LicensePlateScanMode;
import io.anyline.plugin.licenseplate.LicensePlateScanPlugin;
import io.anyline.plugin.licenseplate.LicensePlateScanViewPlugin;
import io.anyline.plugin.meter.MeterScanMode;
import io.anyline.plugin.meter.MeterScanPlugin;
import io.anyline.plugin.meter.MeterScanViewPlugin;
import io.anyline.plugin.ocr.AnylineCattleTagConfig;
import io.anyline.plugin.ocr.AnylineContainerConfig;
import io.anyline.plugin.ocr.AnylineOcrBaseConfig;
import io.anyline.plugin.ocr.AnylineOcrConfig;
import io.anyline.plugin.ocr.AnylineTINConfig;
import io.anyline.plugin.ocr.AnylineVINConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Static state is shared by all calls. Each parseViewPlugin call replaces
     * scanViewPluginConfig; each serial composite is kept in its own call.
     */
    protected static ScanViewPluginConfig scanViewPluginConfig;

    /**
     * True only when the key exists and is not an explicit JSON null, so a config with
     * "serialViewPluginComposite": null takes the single-plugin path in init. The has check runs
     * first, so get does not normally throw, and the catch falls back to false.
     */
    private static boolean hasSerialComposite(JSONObject jsonCfg){
        try {
            return jsonCfg.has("serialViewPluginComposite") && jsonCfg.get("serialViewPluginComposite") != JSONObject.NULL;
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same test as hasSerialComposite but for the viewPlugins key; an explicit null array counts
     * as absent.
     */
    private static boolean hasViewPlugins(JSONObject jsonCfg){
        try {
            return jsonCfg.has("viewPlugins") && jsonCfg.get("viewPlugins") != JSONObject.NULL;
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the composite when the serial composite has a viewPlugins key, otherwise the plugin
     * parsed from viewPlugin. A JSONException is printed and swallowed here, leaving null, but
     * RuntimeExceptions from parseViewPlugin are not caught and reach the caller.
     */
    public static AbstractBaseScanViewPlugin init(JSONObject jsonObject, String cameraKey, Context context) {
        AbstractBaseScanViewPlugin scanViewPlugin = null;
        // A null config is treated as an empty object, so it takes the single-plugin branch with
        // no viewPlugin key.
        if (jsonObject == null){
            jsonObject = new JSONObject();
        }
        if (hasSerialComposite(jsonObject)){
            try {
                JSONObject serialComposite = jsonObject.getJSONObject("serialViewPluginComposite");
                // getString throws when the id is missing; the outer catch then prints the
                // exception and the method returns null.
                String id = serialComposite.getString("id");
                AbstractScanViewPluginComposite composite = new SerialScanViewComposite(id);

                if (hasSerialComposite(serialComposite)){
                    init(serialComposite, cameraKey, context);
                }

                // Without a viewPlugins key this branch is skipped and the method returns the
                // still-null scanViewPlugin.
                if(hasViewPlugins(serialComposite)){
                    try {
                        JSONArray array = serialComposite.getJSONArray("viewPlugins");
                        for (int i = 0; i < array.length(); i++) {
                            // Each array element must wrap its config under a viewPlugin key;
                            // getJSONObject throws when it is missing or not an object.
                            JSONObject jo = array.getJSONObject(i);
                            AbstractScanViewPlugin plugin = parseViewPlugin(jo.getJSONObject("viewPlugin"), cameraKey, context);
                            composite.add(plugin);
                        }
                    } catch (JSONException e) {
                        // A JSONException stops the loop, but the composite is still returned with
                        // the plugins added before the bad entry. For example, with three entries
                        // where the second lacks viewPlugin, the result holds only the first.
                        e.printStackTrace();
                    }
                    return composite;
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }else{
            try {
                // optJSONObject returns null when the key is missing or not an object, and that
                // null is passed on as is to parseViewPlugin.
                JSONObject viewPlugin = jsonObject.optJSONObject("viewPlugin");
                scanViewPlugin = parseViewPlugin(viewPlugin, cameraKey, context);
            } catch(JSONException e){
                e.printStackTrace();
            }
        }
        return scanViewPlugin;
    }

    /**
     * Builds one plugin from a viewPlugin JSON object. Returns null when the object has no plugin
     * entry, or when an idPlugin holds none of the three known sub-configs. Only RuntimeExceptions
     * are caught below; a JSONException passes to the caller unchanged.
     */
    public static AbstractScanViewPlugin parseViewPlugin(JSONObject viewPlugin, String cameraKey, Context context) throws JSONException {

        AbstractScanViewPlugin avp = null;
        String pluginId = "unknown";
        try {
            // The config goes into the shared static field before any plugin is built, and every
            // plugin constructor below is given that same instance.
            scanViewPluginConfig = new ScanViewPluginConfig(context, viewPlugin);

            JSONObject plugin = null;
            Boolean pluginJsonObject = viewPlugin.optJSONObject("plugin")!=null;
            if(pluginJsonObject){
                pluginJsonObject = viewPlugin.optJSONObject("plugin")!=null;
                plugin = (pluginJsonObject) ? viewPlugin.optJSONObject("plugin") : null;
            }

            // Kinds are tested in a fixed order: ocr, license plate, id, document, barcode, meter.
            // The first key present decides the kind, and later keys are ignored.
            if(plugin!=null) {
                // optString yields an empty string for a missing id, so pluginId then stays
                // "unknown".
                if (!plugin.optString("id").isEmpty()) {
                    pluginId = plugin.optString("id");
                }
                JSONObject ocrPlugin = plugin.optJSONObject("ocrPlugin");
                if (ocrPlugin != null) {
                    JSONObject containerConfig = ocrPlugin.optJSONObject("containerConfig");
                    JSONObject vinConfig = ocrPlugin.optJSONObject("vinConfig");
                    JSONObject cattleTagConfig = ocrPlugin.optJSONObject("cattleTagConfig");
                    JSONObject ocrConfig = ocrPlugin.optJSONObject("ocrConfig");
                    JSONObject tinConfig = ocrPlugin.optJSONObject("tinConfig");

                    AnylineOcrBaseConfig baseConfig;

                    // Sub-configs are checked in the order tin, container, vin, cattle tag, ocr.
                    // If none is present, the whole ocrPlugin object is read as a generic OCR
                    // config.
                    if (tinConfig != null) {
                        baseConfig = new AnylineTINConfig();

                        // The mode is upper-cased before valueOf, so its case in the JSON does not
                        // matter. A name with no matching constant throws
                        // IllegalArgumentException, which the outer catch logs and wraps.
                        String scanMode = tinConfig.optString("scanMode");
                        if (scanMode != null && !scanMode.equals("")) {
                            ((AnylineTINConfig) baseConfig).setScanMode(AnylineTINConfig.TINScanMode.valueOf(scanMode.toUpperCase()));
                        }
                    } else if (containerConfig != null) {
                        baseConfig = new AnylineContainerConfig();

                        // Same case-insensitive lookup as for the TIN mode.
                        String scanMode = containerConfig.optString("scanMode");
                        if (scanMode != null && !scanMode.equals("")) {
                            ((AnylineContainerConfig) baseConfig).setScanMode(AnylineContainerConfig.ContainerScanMode.valueOf(scanMode.toUpperCase()));
                        }
                    } else if (vinConfig != null) {
                        // The vin and cattle tag configs are built with defaults only; keys inside
                        // those JSON objects are not read here.
                        baseConfig = new AnylineVINConfig();
                    } else if (cattleTagConfig != null) {
                        baseConfig = new AnylineCattleTagConfig();
                    } else if (ocrConfig != null) {
                        baseConfig = new AnylineOcrConfig(ocrConfig);
                    } else {
                        baseConfig = new AnylineOcrConfig(ocrPlugin);
                    }

                    avp = new OcrScanViewPlugin(context, cameraKey, baseConfig, scanViewPluginConfig, pluginId);
                } else if (plugin.optJSONObject("licensePlatePlugin") != null) {
                    JSONObject licensePlatePlugin = plugin.optJSONObject("licensePlatePlugin");
                    // The plugin is created before the mode is read, so an unknown mode fails
                    // after construction, and the plugin is dropped along with the exception.
                    avp = new LicensePlateScanViewPlugin(context, cameraKey, scanViewPluginConfig, pluginId);
                    if (licensePlatePlugin != null) {
                        // The scan mode matches a LicensePlateScanMode name in any case, e.g.
                        // "AUSTRIA" or "greatbritain". An empty string leaves the plugin's default mode.
                        String country = licensePlatePlugin.optString("scanMode");
                        if (country != null && !country.isEmpty()) {
                            try {
                                LicensePlateScanMode mode = null;
                                // Matching is done by a case-insensitive name loop rather than by
                                // upper-casing for valueOf.
                                for (LicensePlateScanMode candidate : LicensePlateScanMode.values()) {
                                    if (candidate.name().equalsIgnoreCase(country)) {
                                        mode = candidate;
                                    }
                                }
                                // A missing match is raised here so that the catch below reports
                                // it with the country text. That new RuntimeException is then
                                // caught again by the outer handler and wrapped a second time.
                                if (mode == null) {
                                    throw new IllegalArgumentException(country);
                                }
                                ((LicensePlateScanPlugin) avp.scanPlugin).setScanMode(mode);
                            } catch (Exception e) {
                                throw  new RuntimeException("Country " + country + "is not recognized!");
                            }
                        }
                    }
                } else if (plugin.optJSONObject("idPlugin") != null) {
                    JSONObject idPlugin = plugin.optJSONObject("idPlugin");
                    JSONObject mrzConfig = idPlugin.optJSONObject("mrzConfig");
                    JSONObject drivingLicenseConfig = idPlugin.optJSONObject("drivingLicenseConfig");
                    JSONObject germanIdFrontConfig = idPlugin.optJSONObject("germanIdFrontConfig");
                    // The German ID front plugin is built first. When an mrzConfig or
                    // drivingLicenseConfig is also present, the branches below assign avp again,
                    // so that later plugin is the one returned. MRZ takes precedence over the
                    // driving license when both are given.
                    if (germanIdFrontConfig != null && !germanIdFrontConfig.toString().equals("")) {
                        // optInt yields 0 when the key is missing, which leaves the config's unset -1.
                        int minConfidence = germanIdFrontConfig.optInt("minConfidence");
                        GermanIdFrontConfig germanIdFrontConfigObject = new GermanIdFrontConfig();
                        JSONObject germanIdFrontFieldScanOptions = germanIdFrontConfig.optJSONObject("germanIdFrontFieldScanOptions");
                        JSONObject germanIDFieldConfidences = germanIdFrontConfig.optJSONObject("germanIdFrontMinFieldConfidences");

                        if (germanIDFieldConfidences != null && !germanIDFieldConfidences.toString().equals("")) {
                            GermanIDFrontFieldConfidences idFrontFieldConfidences = new GermanIDFrontFieldConfidences();
                            IDFieldConfidences.initDictionaryStartVariableFromJsonObject(context, germanIDFieldConfidences, idFrontFieldConfidences);
                            germanIdFrontConfigObject.setIdMinFieldConfidences(idFrontFieldConfidences);
                        }

                        if (germanIdFrontFieldScanOptions != null && !germanIdFrontFieldScanOptions.toString().equals("")) {
                            GermanIdFrontFieldScanOptions germanIdFrontFieldScanOptionsObject = new GermanIdFrontFieldScanOptions();
                            IDFieldScanOptions.initDictionaryStartVariableFromJsonObject(context, germanIdFrontFieldScanOptions, germanIdFrontFieldScanOptionsObject);
                            germanIdFrontConfigObject.setIdFieldScanOptions(germanIdFrontFieldScanOptionsObject);
                        }

                        // Because a missing key and an explicit 0 both read as 0, a minimum
                        // confidence of 0 cannot be set from JSON.
                        if (minConfidence != 0) {
                            germanIdFrontConfigObject.setMinConfidence(minConfidence);
                        }

                        // optBoolean is false when the key is missing, and false is never passed
                        // on, so face detection can be switched on here but never forced off.
                        boolean enableFaceDetection = germanIdFrontConfig.optBoolean("faceDetection");
                        if (enableFaceDetection)
                            germanIdFrontConfigObject.enableFaceDetection(true);

                        avp = new IdScanViewPlugin(context, cameraKey, scanViewPluginConfig, germanIdFrontConfigObject, pluginId);
                    }
                    if (mrzConfig != null && !mrzConfig.toString().equals("")) {
                        MrzConfig mrzConfigObject = new MrzConfig();
                        if (mrzConfig != null && !mrzConfig.toString().equals("")) {
                            int minConfidence = mrzConfig.optInt("minConfidence");
                            JSONObject mrzFieldScanOptions = mrzConfig.optJSONObject("mrzFieldScanOptions");
                            JSONObject mrzMinFieldConfidences = mrzConfig.optJSONObject("mrzMinFieldConfidences");

                            if (mrzFieldScanOptions != null && !mrzFieldScanOptions.toString().equals("")) {
                                MrzFieldScanOptions mrzFieldScanOptionsObject = new MrzFieldScanOptions();
                                IDFieldScanOptions.initDictionaryStartVariableFromJsonObject(context, mrzFieldScanOptions, mrzFieldScanOptionsObject);
                                mrzConfigObject.setIdFieldScanOptions(mrzFieldScanOptionsObject);
                            }

                            if (mrzMinFieldConfidences != null && !mrzMinFieldConfidences.toString().equals("")) {
                                MrzFieldConfidences mrzFieldConfidences = new MrzFieldConfidences();
                                IDFieldConfidences.initDictionaryStartVariableFromJsonObject(context, mrzMinFieldConfidences, mrzFieldConfidences);
                                mrzConfigObject.setIdMinFieldConfidences(mrzFieldConfidences);
                            }

                            // Same zero-means-unset rule as the German ID minConfidence, e.g.
                            // {"minConfidence": 60} sets 60, while {} leaves the config's default.
                            if (minConfidence != 0) {
                                mrzConfigObject.setMinConfidence(minConfidence);
                            }
                        }

                        // Strict mode, face detection and crop-and-transform are each applied only
                        // when true.
                        boolean performStrictModeValidation = mrzConfig.optBoolean("strictMode");
                        if (performStrictModeValidation)
                            mrzConfigObject.setStrictMode(true);

                        boolean enableFaceDetection = mrzConfig.optBoolean("faceDetection");
                        if (enableFaceDetection)
                            mrzConfigObject.enableFaceDetection(true);

                        boolean cropAndTransform = mrzConfig.optBoolean("cropAndTransformID");
                        if (cropAndTransform)
                            mrzConfigObject.setCropAndTransformID(true);

                        avp = new IdScanViewPlugin(context, cameraKey, scanViewPluginConfig, mrzConfigObject, pluginId);
                    } else if (drivingLicenseConfig != null && !drivingLicenseConfig.toString().equals("")) {
                        DrivingLicenseConfig drivingLicenseConfigObject = new DrivingLicenseConfig();
                        int minConfidence = drivingLicenseConfig.optInt("minConfidence");
                        JSONObject drivingLicenseFieldScanOptions = drivingLicenseConfig.optJSONObject("drivingLicenseFieldScanOptions");
                        JSONObject drivingLicenseMinFieldConfidences = drivingLicenseConfig.optJSONObject("drivingLicenseMinFieldConfidences");

                        if (drivingLicenseFieldScanOptions != null && !drivingLicenseFieldScanOptions.toString().equals("")) {
                            DrivingLicenseFieldScanOptions dLicenseFieldScanOptionsObject = new DrivingLicenseFieldScanOptions();
                            IDFieldScanOptions.initDictionaryStartVariableFromJsonObject(context, drivingLicenseFieldScanOptions, dLicenseFieldScanOptionsObject);
                            drivingLicenseConfigObject.setIdFieldScanOptions(dLicenseFieldScanOptionsObject);
                        }

                        if (drivingLicenseMinFieldConfidences != null && !drivingLicenseMinFieldConfidences.toString().equals("")) {
                            DrivingLicenseFieldConfidences drivingLicenseFieldConfidences = new DrivingLicenseFieldConfidences();
                            IDFieldConfidences.initDictionaryStartVariableFromJsonObject(context, drivingLicenseMinFieldConfidences, drivingLicenseFieldConfidences);
                            drivingLicenseConfigObject.setIdMinFieldConfidences(drivingLicenseFieldConfidences);
                        }

                        if (minConfidence != 0) {
                            drivingLicenseConfigObject.setMinConfidence(minConfidence);
                        }

                        String scanMode = drivingLicenseConfig.optString("scanMode");
                        boolean enableFaceDetection = drivingLicenseConfig.optBoolean("faceDetection");

                        // The country is upper-cased before valueOf; an unknown name throws and is
                        // wrapped by the outer catch.
                        if (scanMode != null && !scanMode.equals("")) {
                            drivingLicenseConfigObject.setScanMode(DrivingLicenseConfig.DrivingLicenseCountry.valueOf(scanMode.toUpperCase()));
                        }

                        if (enableFaceDetection)
                            drivingLicenseConfigObject.enableFaceDetection(true);

                        avp = new IdScanViewPlugin(context, cameraKey, scanViewPluginConfig, drivingLicenseConfigObject, pluginId);
                    }
                } else if (plugin.optJSONObject("documentPlugin") != null) {
                    JSONObject documentPlugin = plugin.optJSONObject("documentPlugin");
                    avp = new DocumentScanViewPlugin(context, cameraKey, scanViewPluginConfig, pluginId);
                    // optDouble returns NaN for a missing or non-numeric key, and NaN != 0 is
                    // true, so the isNaN test is what skips it. For a missing key the first test
                    // passes and the second fails, so nothing is set; a ratio of 0 is also
                    // skipped.
                    if (documentPlugin.optDouble("documentRatios") != 0 && !Double.valueOf(documentPlugin.optDouble("documentRatios")).isNaN()) {
                        ((DocumentScanPlugin) avp.scanPlugin).setDocumentRatios(documentPlugin.optDouble("documentRatios"));
                    }
                    if (documentPlugin.optDouble("maxDocumentRatioDeviation") != 0 && !Double.valueOf(documentPlugin.optDouble("maxDocumentRatioDeviation")).isNaN()) {
                        ((DocumentScanPlugin) avp.scanPlugin).setMaxDocumentRatioDeviation(documentPlugin.optDouble("maxDocumentRatioDeviation"));
                    }
                    // Only true is applied, so post processing can be enabled from JSON but not
                    // disabled.
                    if (documentPlugin.optBoolean("postProcessingEnabled")) {
                        ((DocumentScanPlugin) avp.scanPlugin).setPostProcessingEnabled(documentPlugin.optBoolean("postProcessingEnabled"));
                    }
                    // Width and height each come from optDouble, so a missing one is passed on as
                    // NaN.
                    if (documentPlugin.optJSONObject("maxOutputResolution") != null) {
                        ((DocumentScanPlugin) avp.scanPlugin).setMaxDocumentOutputResolution(documentPlugin.optJSONObject("maxOutputResolution").optDouble("width"),
                                documentPlugin.optJSONObject("maxOutputResolution").optDouble("height"));
                    }
                } else if (plugin.optJSONObject("barcodePlugin") != null) {
                    JSONArray barcodeFormats = plugin.optJSONObject("barcodePlugin").optJSONArray("barcodeFormatOptions");
                    // A missing or empty format array gives a barcode plugin with its default
                    // formats.
                    if (barcodeFormats != null && barcodeFormats.length() != 0) {
                        BarcodeFormat[] barcodeFormatOptions = new BarcodeFormat[barcodeFormats.length()];
                        for (int i = 0; i < barcodeFormats.length(); i++) {
                            try {
                                // Names go to valueOf as written, with no upper-casing, so each
                                // must match a BarcodeFormat constant exactly. The whole array is
                                // converted before the plugin is built, so a single bad name means
                                // no plugin is created.
                                barcodeFormatOptions[i] = BarcodeFormat.valueOf(barcodeFormats.get(i).toString());
                            } catch (Exception e) {
                                throw new IllegalArgumentException("The barcode format is wrong " + barcodeFormats.get(i).toString());

                            }
                        }

                        avp = new BarcodeScanViewPlugin(context, cameraKey, scanViewPluginConfig, pluginId);
                        ((BarcodeScanPlugin)avp.scanPlugin).setBarcodeFormats(barcodeFormatOptions);
                    }else{
                        avp = new BarcodeScanViewPlugin(context, cameraKey, scanViewPluginConfig, pluginId);
                    }
                } else if (plugin.optJSONObject("meterPlugin") != null) {
                    JSONObject meterPlugin = plugin.optJSONObject("meterPlugin");
                    avp = new MeterScanViewPlugin(context, cameraKey, scanViewPluginConfig, pluginId);
                    if (meterPlugin != null) {
                        String meterStrategy = meterPlugin.optString("scanMode");
                        // The mode name is passed to valueOf unchanged, so unlike the OCR and
                        // driving license modes it is case-sensitive. It is set on the view
                        // plugin, while the regex and whitelist below go to the scan plugin.
                        if (meterStrategy != null && !meterStrategy.isEmpty()) {
                            ((MeterScanViewPlugin)avp).setScanMode(MeterScanMode.valueOf(meterStrategy));

                        }
                        // The regex and the whitelist are each set only when non-empty; their
                        // content is not checked here.
                        String validationRegex = meterPlugin.optString("serialNumberValidationRegex");
                        if (validationRegex != null && !validationRegex.isEmpty()) {
                            ((MeterScanPlugin) avp.scanPlugin).setSerialNumberValidationRegex(validationRegex);
                        }
                        String charWhitelist = meterPlugin.optString("serialNumberCharWhitelist");
                        if (charWhitelist != null && !charWhitelist.isEmpty()) {
                            ((MeterScanPlugin) avp.scanPlugin).setSerialNumberCharWhitelist(charWhitelist);
                        }
                    }
                } else {
                    // A plugin object with none of the six known keys fails here, and the catch
                    // below wraps the exception.
                    throw new IllegalArgumentException("Incompatible scanPlugin set");
                }
            }
        }catch (RuntimeException e){
            // Logs the message and then rethrows a RuntimeException whose cause is the original,
            // so the caller still sees the underlying error type through getCause.
            Log.d(AnylineViewConfig.TAG, "Invalid JSON File" +e.getMessage());
            throw new RuntimeException(e);
        }
        return avp;
    }
}
