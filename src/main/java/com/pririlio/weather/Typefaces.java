package com.pririlio.weather;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces loaded from the assets, kept by path so that each font file is read only once.
 */
public class Typefaces {
	private static final Hashtable<String,Typeface> cache = new Hashtable<String,Typeface>();

	public static Typeface get(AssetManager am, String path) {
		// Holding the lock across the lookup and the put keeps two threads from loading the same
		// font twice.
		synchronized (cache) {
			Typeface t = cache.get(path);
			if (t == null) {
				t = Typeface.createFromAsset(am, path);
				cache.put(path, t);
			}
			return t;
		}
	}
}
