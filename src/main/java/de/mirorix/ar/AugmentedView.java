package de.mirorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws the AR markers over the camera picture where they lie in the view: across by their bearing
 * against the azimuth, up and down by their elevation against the pitch. Dragging moves all
 * markers by the dragged distance.
 */
public class AugmentedView extends View {

	/** Degrees of the horizontal field of view that the width shows. */
	private static final float HORIZONTAL_VIEW_ANGLE = 60f;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mTranslationX = 0;
	private float mTranslationY = 0;

	public AugmentedView(Context context) {
		this(context, null);
	}

	public AugmentedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14f * getResources().getDisplayMetrics().density);
		mLabelPaint.setColor(Color.argb(210, 0, 0, 0));
	}

	/** Moves the markers by (dx, dy) pixels on top of what earlier calls moved them. */
	public void addTranslation(float dx, float dy) {
		mTranslationX += dx;
		mTranslationY += dy;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() == 0) {
			return;
		}
		float pixelsPerDegree = getWidth() / HORIZONTAL_VIEW_ANGLE;
		float azimuth = Calculator.getAzimuth();
		float pitch = Calculator.getPitch();
		List<ARMarker> markers = ARData.getMarkers();
		// The farthest first, so that nearer markers are drawn over them.
		Collections.sort(markers, new Comparator<ARMarker>() {
			@Override
			public int compare(ARMarker lhs, ARMarker rhs) {
				return Double.compare(rhs.getDistance(), lhs.getDistance());
			}
		});
		for (ARMarker marker : markers) {
			float across = Calculator.angleDifference(azimuth, marker.getBearing());
			float x = getWidth() / 2f + across * pixelsPerDegree + mTranslationX;
			float y = getHeight() / 2f - (marker.getElevation() - pitch) * pixelsPerDegree + mTranslationY;
			if (Math.abs(across) < 90 && x > -getWidth() / 2f && x < getWidth() * 1.5f) {
				marker.draw(canvas, x, y, mTextPaint, mLabelPaint);
			} else {
				marker.hide();
			}
		}
	}
}
