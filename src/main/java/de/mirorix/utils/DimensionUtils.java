package de.mirorix.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dimensions and works out how full-screen background images are placed. The
 * background images are made for a screen of {@link #DESIGN_WIDTH} x {@link #DESIGN_HEIGHT}
 * pixels and are scaled to the screen's width; where the screen is taller than the scaled image,
 * the rest is padding.
 */
public class DimensionUtils {

	private static final int DESIGN_WIDTH = 480;
	private static final int DESIGN_HEIGHT = 800;
	/** Height of the action bar when the theme gives none, in dp. */
	private static final int DEFAULT_ACTION_BAR_HEIGHT = 48;

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/** Makes the drawable a square of the given size in dp; does nothing for null. */
	public static void setImageBounds(Context context, Drawable drawable, int sizeDp) {
		if (drawable != null) {
			int size = dpToPx(context, sizeDp);
			drawable.setBounds(0, 0, size, size);
		}
	}

	public static int getActionBarHeight(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(com.actionbarsherlock.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return dpToPx(context, DEFAULT_ACTION_BAR_HEIGHT);
	}

	/** The space left above or below the scaled background image on the screen below the status bar. */
	public static int getPaddingForCorrectScaling(Context context) {
		return Math.max(0, getContentHeight(context) - getScaledImageHeight(context));
	}

	/** As {@link #getPaddingForCorrectScaling(Context)}, below the action bar. */
	public static int getPaddingForCorrectScalingWithActionBar(Context context) {
		return Math.max(0, getContentHeight(context) - getActionBarHeight(context) - getScaledImageHeight(context));
	}

	/** The padding below the action bar as a percentage of the height there. */
	public static float getNoContentSpaceRatioWithActionBar(Context context) {
		int height = getContentHeight(context) - getActionBarHeight(context);
		if (height <= 0) {
			return 0f;
		}
		return 100f * getPaddingForCorrectScalingWithActionBar(context) / height;
	}

	private static int getScaledImageHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels * DESIGN_HEIGHT / DESIGN_WIDTH;
	}

	private static int getContentHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int statusBarHeight = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return metrics.heightPixels - statusBarHeight;
	}
}
