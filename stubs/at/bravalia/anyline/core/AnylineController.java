package at.bravalia.anyline.core;

import android.content.Context;

import at.bravalia.anyline.models.AnylineImage;

import io.anyline.util.LicenseFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the native engine's controller, which runs a scan module's command file on the
 * camera frames. It keeps what a plug-in hands it (the module's assets description, the command
 * file, the start variables, the licence features to check) and starts only behind the licence
 * check, which refuses every key: it never produces output by itself. What the engine would hand
 * back (a result, an info, a skipped run) reaches the plug-in through its {@link Delegate}.
 */
public class AnylineController {

    /** Hears what the engine produces while it runs. */
    public interface Delegate {
        void onResult(Object output, AnylineImage image, int confidence);

        void onInfo(String name, Object value);

        void onRunSkipped(RunFailure failure);
    }

    private final Context context;
    private final String licenseKey;
    private final String scope;
    private final JSONObject assets;
    private final Map<String, Object> startVariables = new LinkedHashMap<>();
    private final List<LicenseFeature> licenseFeatures = new ArrayList<>();
    private String cmdFile;
    private boolean running;

    public AnylineController(Context context, String licenseKey, String scope, JSONObject assets) {
        this.context = context;
        this.licenseKey = licenseKey;
        this.scope = scope;
        this.assets = assets;
    }

    /** Loads the command file {@code folder/name.ale} from the app's assets. */
    public void loadCmdFile(String name, String folder) {
        String path = folder + "/" + name + ".ale";
        try (InputStream in = context.getAssets().open(path)) {
            cmdFile = path;
        } catch (IOException e) {
            throw new IllegalArgumentException("command file not found: " + path, e);
        }
    }

    public void setStartVariable(String name, Object value) {
        startVariables.put(name, value);
    }

    public void addToLicenseCheck(LicenseFeature feature) {
        licenseFeatures.add(feature);
    }

    /** Starts behind the licence check, which refuses every key. */
    public void start() throws LicenseException {
        CheckLicense.checkScope(licenseKey, scope);
        for (LicenseFeature feature : licenseFeatures) {
            feature.checkFeatureEnabled();
        }
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getCmdFile() {
        return cmdFile;
    }

    public JSONObject getAssets() {
        return assets;
    }

    public Map<String, Object> getStartVariables() {
        return Collections.unmodifiableMap(startVariables);
    }

    public List<LicenseFeature> getLicenseFeatures() {
        return Collections.unmodifiableList(licenseFeatures);
    }
}
