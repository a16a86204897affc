package de.mirorix.application;

import android.content.Context;
import android.content.res.Resources;

/**
 * Static access to the configuration resources through the application context, for the settings
 * classes that extend it.
 */
public abstract class PropertyLoader {

	public static Context getContext() {
		return MyApplication.getAppContext();
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	public static boolean getBoolean(int resId) {
		return getResources().getBoolean(resId);
	}

	/**
	 * A missing resource throws Resources.NotFoundException.
	 */
	public static String getString(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * Returns defaultValue when the resource is missing.
	 */
	public static int getInteger(int resId, int defaultValue) {
		try {
			return getResources().getInteger(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}
}
