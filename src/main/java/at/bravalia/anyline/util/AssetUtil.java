package at.bravalia.anyline.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON configurations read from the app's assets. */
public final class AssetUtil {

    private AssetUtil() {
    }

    /** The asset as a JSON object; an asset that isn't one is refused with an IllegalArgumentException. */
    public static JSONObject getAnylineAssetsJson(Context context, String assetFileName) throws IOException {
        // A missing asset surfaces as the IOException from open.
        try (InputStream in = context.getAssets().open(assetFileName)) {
            // The whole asset is read into memory and decoded as UTF-8.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Keeps the parse error as the cause.
            throw new IllegalArgumentException(assetFileName + " is not a JSON object: " + e.getMessage(), e);
        }
    }
}
