package de.mirorix.iconnav;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the square ADAC grid buttons.
 */
public class ADACUtils {
	private static final int COLUMNS = 3;

	/** Side length in pixels of a grid button: a third of the screen's shorter side. */
	public static int getGridItemSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels) / COLUMNS;
	}

	public static int getColumns() {
		return COLUMNS;
	}
}
