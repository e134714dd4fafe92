package co.selrania.android.application.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads font files from the app's assets, each once.
 */
public class TypefaceUtils {

	private static final Map<String, Typeface> sCache = new HashMap<>();

	/**
	 * @return the typeface at that assets path, or null when it cannot be loaded
	 */
	public static synchronized Typeface load(Context context, String path) {
		Typeface typeface = sCache.get(path);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), path);
				sCache.put(path, typeface);
			} catch (RuntimeException e) {
				return null;
			}
		}
		return typeface;
	}
}
