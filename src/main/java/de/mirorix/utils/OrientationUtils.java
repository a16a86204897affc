package de.mirorix.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import de.mirorix.framework.Action;

public class OrientationUtils {

	/**
	 * After the delay in milliseconds, lets the activity follow the device's orientation again,
	 * unless it is finishing by then.
	 */
	public static void resetActivityToAutoOrientation(final Activity activity, long delay) {
		Action.executeDelayed(delay, new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		});
	}
}
