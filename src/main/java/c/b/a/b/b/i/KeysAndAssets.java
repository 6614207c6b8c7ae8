/*
 * Static helpers that build preference keys and that locate or read HTML pages stored in the app's
 * assets, optionally from a locale subfolder, with placeholder substitution by regular expression.
 */
package c.b.a.b.b.i;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.mivinia.multitimerfree.R;

/**
 * Preference keys and the HTML pages in the assets.
 */
public class KeysAndAssets {

	/**
	 * Joins a key prefix and an id: ("TITLE-", "3") gives "TITLE-3".
	 */
	public static String key(String prefix, String id) {
		return prefix + id;
	}

	/**
	 * The URL of the assets folder; when localized, of its subfolder named by R.string.locale (if
	 * that is not empty), as in HelpActivity.
	 */
	public static String assetUrl(Context context, boolean localized) {
		String dir = localized ? context.getString(R.string.locale) : "";
		// Example: a locale value of de appends de/ to the asset root; an empty value leaves the
		// root itself.
		return "file:///android_asset/" + (dir.length() > 0 ? dir + "/" : "");
	}

	/**
	 * Reads the asset page fileName (from the folder assetUrl gives) and replaces each key of
	 * placeholders, a regular expression, with its value. Returns null when the page cannot be read.
	 */
	public static String readAssetPage(Context context, String fileName, boolean localized, Map<String, String> placeholders) {
		// AssetManager.open takes a path relative to the assets root, so the URL prefix is cut off
		// again.
		String path = assetUrl(context, localized).substring("file:///android_asset/".length()) + fileName;
		try (InputStream in = context.getAssets().open(path)) {
			// The \A delimiter makes the whole stream one token; an empty asset gives an empty
			// string.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String html = scanner.hasNext() ? scanner.next() : "";
			// Values act as replacement strings, so a dollar sign or a backslash in them is read
			// as a group reference or an escape.
			for (Map.Entry<String, String> entry : placeholders.entrySet())
				html = html.replaceAll(entry.getKey(), entry.getValue());
			return html;
		} catch (IOException e) {
			return null;
		}
	}
}
