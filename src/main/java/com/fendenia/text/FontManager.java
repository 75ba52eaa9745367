/*
 * Lazily creates one manager bound to the application context and caches each Typeface by the
 * string it was loaded from, so a font is built once per process.
 */
package com.fendenia.text;

import android.content.Context;
import android.graphics.Typeface;

import com.fendenia.app.FendeniaApplication;

import java.util.LinkedHashMap;

public final class FontManager {
	private static FontManager instance;
	private LinkedHashMap<String, Typeface> cache;
	private Context context;

	public static synchronized FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager(FendeniaApplication.getContext());
		}
		return instance;
	}

	private FontManager(Context context) {
		this.context = context;
		cache = new LinkedHashMap<String, Typeface>();
	}

	/**
	 * Asset and file lookups share this cache keyed only by the string, so the first call for a
	 * string decides what later calls of either kind get. With no context, an uncached asset gives
	 * null.
	 */
	public Typeface getFontFromAsset(String fontFile) {
		Typeface font = cache.get(fontFile);
		if (font == null && context != null) {
			font = Typeface.createFromAsset(context.getAssets(), fontFile);
			cache.put(fontFile, font);
		}
		return font;
	}
	
	public Typeface getFontFromFile(String fontFile) {
		Typeface font = cache.get(fontFile);
		if (font == null) {
			font = Typeface.createFromFile(fontFile);
			cache.put(fontFile, font);
		}
		return font;
	}
}
