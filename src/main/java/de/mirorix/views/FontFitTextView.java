/*
 * Measures the text with a copy of the view's paint and lowers the size by one pixel at a time. It
 * starts from the size set last and stops when the text fits the width inside the padding or the
 * size reaches 8 sp. Refitting runs on every setTextSize call, on every width change and on every
 * text change.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text view that shrinks its text, down to a minimum, until the text fits its width.
 * The text size set last is the largest it uses.
 */
public class FontFitTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 8;

	private float mMaxTextSize;
	/**
	 * True only around the internal super.setTextSize call in refitText, so the shrunk size does
	 * not overwrite mMaxTextSize or start another refit.
	 */
	private boolean mFitting;

	public FontFitTextView(Context context) {
		this(context, null);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Text set by the superclass constructor calls refitText while this field is still 0, so
		// that call returns at once.
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!mFitting) {
			mMaxTextSize = getTextSize();
			refitText(getWidth());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(getWidth());
	}

	private void refitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so nothing is fitted until onSizeChanged supplies a real
		// width.
		if (available <= 0 || mMaxTextSize == 0) {
			return;
		}
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		// A copy, so trying sizes never changes the paint the view draws with.
		Paint paint = new Paint(getPaint());
		String text = getText().toString();
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// Example: at 40 px with 8 sp at density 2 (16 px), the loop tries 39, 38, and so on. It
		// stops at the first size whose width fits, or at 16 px.
		while (size > minSize && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		mFitting = true;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		mFitting = false;
	}
}
