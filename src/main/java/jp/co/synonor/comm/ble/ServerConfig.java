/*
 * Loads the insight server addresses from a bundled asset on each call and copies two keys into a
 * new config. A missing asset raises IOException, and a missing key leaves its field null.
 */
package jp.co.synonor.comm.ble;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The insight log servers, read from the asset {@code insight_server.properties}. */
final class ServerConfig {

    static final String ASSET = "insight_server.properties";

    /** Where measurements are posted. */
    String txServer;
    /**
     * Read from the rxServer key, null when the asset lacks it.
     */
    String rxServer;

    static ServerConfig load(Context context) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(ASSET)) {
            properties.load(in);
        }
        ServerConfig config = new ServerConfig();
        config.txServer = properties.getProperty("txServer");
        config.rxServer = properties.getProperty("rxServer");
        return config;
    }
}
