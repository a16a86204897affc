/*
 * Wraps a menu icon and tints it with the menu text color for the drawable state that the showing
 * view passes in. The constructor mutates the icon and colors it once for the starting state. Each
 * later state change recolors it through onStateChange. Drawing, bounds, size, alpha and opacity
 * go straight to the wrapped icon.
 */
package de.mirorix.images;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;

/**
 * A menu icon drawn in the menu's text color: the color follows the state of the view that shows
 * it (e.g. pressed), like the menu text does.
 */
public class ColoredIcon extends Drawable {
	/**
	 * The wrapped icon is mutated, so its color filter does not spread to other drawables that
	 * share its resource state.
	 */
	private final Drawable mIcon;
	private final ColorStateList mColors;

	public ColoredIcon(Drawable icon) {
		mIcon = icon.mutate();
		mColors = AppProperties.getMenuColors().getTextColorStateList();
		// Colors the icon for the drawable's starting state before any view has set a state.
		applyColor(getState());
	}

	public ColoredIcon(int iconResId) {
		this(MyApplication.getAppResources().getDrawable(iconResId));
	}

	private boolean applyColor(int[] state) {
		// SRC_IN keeps the icon's alpha shape and fills it with the color. A state that the list
		// has no color for falls back to the list's default color.
		mIcon.setColorFilter(mColors.getColorForState(state, mColors.getDefaultColor()), PorterDuff.Mode.SRC_IN);
		return true;
	}

	@Override
	public boolean isStateful() {
		// Stateful exactly when the color list holds different colors for different states.
		return mColors.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// applyColor always returns true, so every state change redraws the icon, even when the
		// color stays the same.
		boolean changed = applyColor(state);
		invalidateSelf();
		return changed;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mIcon.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return mIcon.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mIcon.getIntrinsicHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		mIcon.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		mIcon.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// A filter set from outside replaces the state color on the icon until the next state
		// change applies the state color again.
		mIcon.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return mIcon.getOpacity();
	}
}
