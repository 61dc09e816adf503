/*
 * Runs ID document scanning in one of three modes, MRZ, driving licence or German ID front, chosen
 * by the exact class of the config. setIdConfig picks the mode and loads its command file; start
 * turns the config into engine start variables and license features before calling super.start.
 * When the engine finishes, onFinishedWithOutput keeps the raw output and either delivers at once
 * or first runs face detection on the current image, whose callbacks then deliver. deliverResult
 * wraps the output in the mode's identification type and publishes a ScanResult; reporting cannot
 * be switched off.
 */
package io.anyline.plugin.id;

import android.content.Context;

import at.bravalia.anyline.camera.FaceDetector;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineRawResult;
import at.bravalia.anyline.modules.mrz.Identification;

import com.google.firebase.FirebaseApp;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;
import io.anyline.util.LicenseFeature;

import java.util.Map;

/**
 * Acts as its own face detection handler, so detection outcomes come back through onSuccess and
 * onFailure.
 */
public class IdScanPlugin extends AbstractScanPlugin<ScanResult<ID>> implements FaceDetector.FaceDetectionResultHandler {
    private static final String TAG = IdScanPlugin.class.getSimpleName();

    private IdConfig config;

    protected enum ScanMode {
        MRZ, DRIVING_LICENSE, GERMAN_ID_FRONT
    }

    /**
     * Raw engine output kept between onFinishedWithOutput and deliverResult, because with face
     * detection the delivery happens later in a callback.
     */
    private Object output;
    /**
     * Starts as MRZ and is overwritten by setIdConfig for any of the three config classes.
     */
    private ScanMode scanMode = ScanMode.MRZ;
    private boolean faceDetectionEnabled = false;
    private FaceDetector faceDetector;
    /**
     * Holds the most recently delivered result.
     */
    private ScanResult result;

    /**
     * @param licenseKey           Anyline licenseKey
     * @param publicKeyAssets      public key assets
     * @param config               IdConfig
     */
    public IdScanPlugin(Context context, String licenseKey, String publicKeyAssets, IdConfig config) {
        // The MRZ command file is loaded by default; setIdConfig loads the command file of the
        // config's mode.
        super(context, licenseKey, publicKeyAssets, "anyline/module_id/anyline_assets.json",
                "mrz_scanning", "anyline/module_id", "MRZ");
        // The config must not be null, since setIdConfig calls getClass on it.
        setIdConfig(config);
        // Calls super directly because this class's override ignores the call; reporting stays
        // enabled.
        super.setReportingEnabled(true);
    }

    public IdConfig getIdConfig() {
        return this.config;
    }

    public void setIdConfig(IdConfig config) {
        this.config = config;

        // Classes are compared exactly, so a subclass of a config class matches no branch and
        // leaves the mode and the loaded command file as before.
        if (config.getClass() == MrzConfig.class) {
            this.scanMode = ScanMode.MRZ;
            anylineController.loadCmdFile("mrz_scanning", "anyline/module_id");
        }

        if (config.getClass() == DrivingLicenseConfig.class) {
            this.scanMode = ScanMode.DRIVING_LICENSE;
            DrivingLicenseConfig drivingLicenseConfig = (DrivingLicenseConfig) config;
            // Belgium and the Netherlands get their own command files; every other country,
            // including AUTO, uses the generic driving licence file.
            if (drivingLicenseConfig.getScanMode().equals(DrivingLicenseConfig.DrivingLicenseCountry.BE))
                anylineController.loadCmdFile("anyline_driving_license_belgium", "anyline/module_id");
            else if (drivingLicenseConfig.getScanMode().equals(DrivingLicenseConfig.DrivingLicenseCountry.NL))
                anylineController.loadCmdFile("anyline_driving_license_netherlands", "anyline/module_id");
            else
                anylineController.loadCmdFile("anyline_driving_license", "anyline/module_id");
        }
        if (config.getClass() == GermanIdFrontConfig.class) {
            this.scanMode = ScanMode.GERMAN_ID_FRONT;
            anylineController.loadCmdFile("anyline_german_id_front", "anyline/module_id");
        }
    }

    @Override
    public void onSuccess(AnylineImage image) {
        // Detection succeeded, so the face image is attached to the result.
        deliverResult(image);
    }

    @Override
    public void onFailure(String message) {
        // Detection failed, but the result is still delivered, just without a face image.
        deliverResult(null);
    }

    @Override
    protected void onFinishedWithOutput(Object output) {
        this.output = output;
        // Reads the config at finish time, so a config swapped after start decides whether
        // detection runs.
        if (config.isFaceDetectionEnabled()) {
            // to enable FaceDetection, firebase needs to be initiated
            FirebaseApp.initializeApp(context);

            faceDetector = new FaceDetector(this);
            // No result is delivered here; delivery waits for onSuccess or onFailure from the
            // detector.
            faceDetector.startFaceDetection(currentImage.clone());
        } else {
            deliverResult(null);
        }
    }

    /**
     * A null faceImage means no face bitmap is attached. Each branch casts the stored output to
     * AnylineRawResult, builds the mode's identification from it and publishes a ScanResult with
     * the plugin id, the current confidence, the current image and the last full-size image.
     */
    private void deliverResult(AnylineImage faceImage) {
        Identification identification;
        DrivingLicenseIdentification drivingLicense;
        GermanIdFrontIdentification germanIdFront;
        switch (scanMode) {
            case MRZ:
                identification = new Identification((AnylineRawResult) output);
                if (faceImage != null)
                    identification.setFaceImage(faceImage.getBitmap());

                result = new ScanResult(
                        id,
                        null,
                        currentConfidence,
                        currentImage.clone(),
                        getLastImageWithFullSize(),
                        identification
                );
                invokeOnResult(result);
                break;

            case DRIVING_LICENSE:
                drivingLicense = new DrivingLicenseIdentification((AnylineRawResult) output);
                if (faceImage != null)
                    drivingLicense.setFaceImage(faceImage.getBitmap());

                result = new ScanResult(
                        id,
                        null,
                        currentConfidence,
                        currentImage.clone(),
                        getLastImageWithFullSize(),
                        drivingLicense
                );
                invokeOnResult(result);
                break;

            case GERMAN_ID_FRONT:
                germanIdFront = new GermanIdFrontIdentification((AnylineRawResult) output);
                if (faceImage != null)
                    germanIdFront.setFaceImage(faceImage.getBitmap());

                result = new ScanResult(
                        id,
                        null,
                        currentConfidence,
                        currentImage.clone(),
                        getLastImageWithFullSize(),
                        germanIdFront
                );
                invokeOnResult(result);
                break;
        }
    }

    @Override
    public void start() {
        // Records the flag at start; the detection decision itself reads the config again when
        // output arrives.
        faceDetectionEnabled = config.isFaceDetectionEnabled();

        // Pass Id FieldScan Options as start variables
        if (config.getIdFieldScanOptions() != null) {
            // Only fields set to a value other than DEFAULT become start variables here.
            Map<String, Integer> fieldScanOptionsParameters = IDFieldScanOptions.setIdFieldScanOptionsStartVariable(config.getIdFieldScanOptions());
            for (Map.Entry<String, Integer> item : fieldScanOptionsParameters.entrySet()) {
                String key = item.getKey();
                Integer value = item.getValue();
                anylineController.setStartVariable(key, value);
            }
        }

        // Pass Id MinFieldConfidences as start variables
        if (config.getIdMinFieldConfidences() != null) {
            Map<String, Integer> minFieldConfidencesParameters = IDFieldConfidences.setIdMinFieldConfidenceStartVariable(config.getIdMinFieldConfidences());
            for (Map.Entry<String, Integer> item : minFieldConfidencesParameters.entrySet()) {
                String key = item.getKey();
                Integer value = item.getValue();
                anylineController.setStartVariable(key, value);
            }
        }

        // OCR Options
        if (config.getMinConfidence() != -1) {
            anylineController.setStartVariable("$minConfidence", config.getMinConfidence());
        }

        // MRZ Options
        if (config.getClass() == MrzConfig.class) {
            // Every MRZ scan requires the mrz license feature; strict mode and ID rectification
            // each add their own feature only when they are switched on.
            anylineController.addToLicenseCheck(new LicenseFeature("ID", "mrz"));

            // Booleans are sent as 1 or 0, for example strict mode on gives
            // $isCheckDigitValidationStrict = 1.
            int isCheckDigitValidationStrict = ((MrzConfig) config).isStrictMode() ? 1 : 0;
            if (isCheckDigitValidationStrict == 1)
                anylineController.addToLicenseCheck(new LicenseFeature("ID", "strictMode"));
            anylineController.setStartVariable("$isCheckDigitValidationStrict", isCheckDigitValidationStrict);

            int idRectification = ((MrzConfig) config).isCropAndTransformID() ? 1 : 0;
            if (idRectification == 1)
                anylineController.addToLicenseCheck(new LicenseFeature("ID", "idRectification"));
            anylineController.setStartVariable("$transformId", idRectification);
        }
        // DrivingLicense Options
        else if (config.getClass() == DrivingLicenseConfig.class) {
            // Driving licence scanning always requires the EU driving licence feature, whatever
            // the country.
            anylineController.addToLicenseCheck(new LicenseFeature("ID", "drivingLicense", "EU"));

            DrivingLicenseConfig.DrivingLicenseCountry scanMode = ((DrivingLicenseConfig) config).getScanMode();
            // AUTO turns on country detection; AT, DE and UK turn it off and fix $detectedCountry
            // to 0, 1 and 2. Countries without a case here, such as BE or NL, set neither
            // variable.
            switch (scanMode) {
                case AUTO:
                    anylineController.setStartVariable("$isAutoCountryDetection", 1);
                    break;
                case AT:
                    anylineController.setStartVariable("$isAutoCountryDetection", 0);
                    anylineController.setStartVariable("$detectedCountry", 0);
                    break;
                case DE:
                    anylineController.setStartVariable("$isAutoCountryDetection", 0);
                    anylineController.setStartVariable("$detectedCountry", 1);
                    break;
                case UK:
                    anylineController.setStartVariable("$isAutoCountryDetection", 0);
                    anylineController.setStartVariable("$detectedCountry", 2);
                    break;
            }
        }
        // GermanIDFront Options
        else if (config.getClass() == GermanIdFrontConfig.class) {
            // The German ID front needs only its license feature; no extra start variables are set
            // for it.
            anylineController.addToLicenseCheck(new LicenseFeature("ID", "NAT_ID"));
        }

        // All start variables and license features are registered before the base start runs.
        super.start();
    }

    /**
     * Reporting cannot be disabled for this plugin; the call is ignored.
     */
    @Override
    public void setReportingEnabled(boolean reportingEnabled) {
        // do not call super method to prohibit deactivating reporting
    }
}
