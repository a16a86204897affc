/*
 * Draws one dot per adapter page, centered as a row, with the dot at the pager's current item in
 * dark gray. setViewPager makes this view the pager's page-change listener, and a page selection
 * triggers a redraw. Height is four radii plus vertical padding. Without a pager, without an
 * adapter, or with fewer than two pages, nothing is drawn.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a {@link ViewPager}, one per page; the current page's dot is filled.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;

	public SimpleViewPagerIndicator(Context context) {
		this(context, null);
	}

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4 dp radius in pixels; at density 2 it is 8 px.
		mRadius = 4 * context.getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Uses the pager's single-listener setter, so it takes the place of any listener set there
		// earlier through the same method.
		mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/** Redraws after the pager's adapter changed its page count. */
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a radius of 8 px gives 32 px plus top and bottom padding; the width is whatever
		// the parent offers.
		int height = (int) (mRadius * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count < 2) {
			return;
		}
		float spacing = mRadius * 3;
		// Example: width 200, radius 8 px (spacing 24), three pages: x = (200 − 48) / 2 = 76, so
		// centers fall at 76, 100 and 124 and the middle dot sits at the view's center.
		float x = (getWidth() - spacing * (count - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			boolean current = i == mViewPager.getCurrentItem();
			mPaint.setColor(current ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + i * spacing, y, mRadius, mPaint);
		}
	}

	/**
	 * Only a selection redraws; the scroll callbacks are empty, so the filled dot jumps to its new
	 * page.
	 */
	@Override
	public void onPageSelected(int position) {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
