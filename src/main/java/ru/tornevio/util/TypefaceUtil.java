/*
 * Loads typefaces from app assets and caches them by asset path in a static table, so each font
 * file is read once per process. loadFontsFromFolder lists a folder's assets, loads each one
 * through the same cache, and maps its file name, minus any .ttf or .otf extension, to the
 * typeface, alongside a Default entry.
 */
package ru.tornevio.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class TypefaceUtil {

	public static final String DEFAULT_FONT = "Default";

	public static String ROBOTO = "fonts/Roboto-Regular.ttf";
	public static String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
	public static String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
	public static String ROBOTO_ITALIC = "fonts/Roboto-Italic.ttf";
	public static String ROBOTO_MEDIUM = "fonts/Roboto-Medium.ttf";

	public static String SEGOE_UI_SEMIBOLD = "fonts/Segoe-UI-Semibold.ttf";
	public static String SEGOE_UI_LIGHT = "fonts/Segoe-UI-Light.ttf";

	public static String ROBOTO_CONDENSED_REGULAR = "fonts/RobotoCondensed-Regular.ttf";
	public static String ROBOTO_CONDENSED_BOLD = "fonts/RobotoCondensed-Bold.ttf";

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		// The check and load share one lock, so two threads cannot load the same path twice.
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					// A failed load returns the platform default without caching it, so a later
					// call for that path tries again.
					return Typeface.DEFAULT;
				}
			}
			return cache.get(assetPath);
		}
	}

	public static Map<String, Typeface> loadFontsFromFolder(final Context con, final String folder) {
		Map<String, Typeface> result = new HashMap<String, Typeface>();
		result.put(DEFAULT_FONT, Typeface.DEFAULT);

		String[] fontNames;
		try {
			// If the folder cannot be listed, only the Default entry is returned.
			fontNames = con.getAssets().list(folder);
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}

		for (String item : fontNames) {
			// E.g. Roboto-Bold.ttf maps to Roboto-Bold; names with other extensions keep them
			// whole.
			final String localName = item.endsWith(".ttf") || item.endsWith(".otf") ? item.substring(0, item.length() - 4)
					: item;
			final Typeface localFace = TypefaceUtil.get(con, folder + "/" + item);
			result.put(localName, localFace);

		}

		return result;
	}
}
