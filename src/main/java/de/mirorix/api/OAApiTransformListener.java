package de.mirorix.api;

import android.content.Context;

import de.mirorix.utils.Log;

/**
 * Logs each web record a provider turns into an app object.
 */
public class OAApiTransformListener {

	public OAApiTransformListener(Context context) {
	}

	public void onObjectTransformed(String providerTag, String identifier, Object source, Object result) {
		Log.d(getClass(), providerTag + ": " + identifier + " transformed from " + source.getClass().getSimpleName()
				+ " to " + result.getClass().getSimpleName());
	}
}
