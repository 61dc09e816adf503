/*
 * Chooses the GATT service and characteristic UUIDs for the running device by looking up its
 * Build.MODEL and SDK_INT in two tab-separated asset tables. getConnectionSpec checks encr_bl.csv
 * first, reads non_encr_bl.csv only when that finds nothing, and otherwise falls back to the
 * default pair. A device listed in both tables therefore gets the encr pair. Both tables are
 * opened and scanned again on every call; nothing is cached.
 */
package jp.co.synonor.comm.ble;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * 接続仕様クラス
 * 
 * 機種(MODEL)とOS(SDK) バージョンの組み合わせから、接続に使うサービスと
 * キャラクタリスティックの UUID を決める
 * 
 */

final class ConnectionSpec {

	private static final UUID plainServiceUuid = UUID
			.fromString("273e510e-6b90-4779-83b8-b8bf1dadac35");

	private static final UUID plainCharacteristicUuid = UUID
			.fromString("273e5107-6b90-4779-83b8-b8bf1dadac35");

	private static final UUID encrServiceUuid = UUID
			.fromString("273e510f-6b90-4779-83b8-b8bf1dadac35");

	private static final UUID encrCharacteristicUuid = UUID
			.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");

	private static final UUID defaultServiceUuid = UUID
			.fromString("273e510d-6b90-4779-83b8-b8bf1dadac35");

	/**
	 * Same value as encrCharacteristicUuid, so the default and encr specs differ only in their
	 * service UUID.
	 */
	private static final UUID defaultCharacteristicUuid = UUID
			.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");

	public final UUID serviceUuid;
	public final UUID characteristicUuid;

	private ConnectionSpec(UUID serviceUuid, UUID characteristicUuid) {
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
	}

	/**
	 * @return ConnectionSpec categorized by the current device model and SDK version.
	 */
	public static ConnectionSpec getConnectionSpec(final Context context)
			throws IOException {

		ConnectionSpec conSpec = null;

		final String model = Build.MODEL;
		final int sdk = Build.VERSION.SDK_INT;

		AssetManager assets = context.getAssets();

		// The order of these checks sets precedence. A missing asset file makes AssetManager.open
		// throw IOException, which reaches the caller instead of falling through to the default.
		if (matchesPattern(assets, "encr_bl.csv", model, sdk)) {
			// encr_bl.csv に一致した端末
			conSpec = new ConnectionSpec(encrServiceUuid, encrCharacteristicUuid);
		} else if (matchesPattern(assets, "non_encr_bl.csv", model, sdk)) {
			// non_encr_bl.csv に一致した端末
			conSpec = new ConnectionSpec(plainServiceUuid,
					plainCharacteristicUuid);
		} else {
			// 表に無い端末は既定の UUID を使う
			conSpec = new ConnectionSpec(defaultServiceUuid,
					defaultCharacteristicUuid);
		}

		return conSpec;
	}

	/**
	 * Open a file with the given filename, and matches your device with a combination of
	 * model and os version in a tab separated line.
	 *
	 * @return true if matches
	 */
	private static boolean matchesPattern(final AssetManager asset,
			final String filename, final String model, final int sdk)
			throws IOException {
		final InputStream is = asset.open(filename);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				is));

		String line;
		boolean isFound = false;
		// Each trimmed line needs a model token and an integer SDK token split on tabs; any
		// further tokens are ignored. For example, "ModelX\t21" matches only when Build.MODEL
		// equals "ModelX" exactly and SDK_INT is 21.
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			StringTokenizer tokenizer = new StringTokenizer(line, "\t");
			try {
				// A blank line trims to zero tokens and lands here too. So a single empty line in
				// a table makes the lookup throw before later lines are read.
				if (tokenizer.countTokens() < 2) {
					throw new RuntimeException(
							"invalid pattern format in " + filename + " : content=" + line);
				}
				String md = tokenizer.nextToken();
				int os = Integer.parseInt(tokenizer.nextToken());
				if (model.equals(md) && sdk == os) {
					// The first matching line ends the scan.
					isFound = true;
					break;
				}
			} catch (NumberFormatException e) {
				throw new RuntimeException(
						"invalid pattern format in " + filename + " : content=" + line);
			}
		}
		is.close();

		return isFound;
	}
}
