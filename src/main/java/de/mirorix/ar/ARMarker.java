package de.mirorix.ar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;

import de.mirorix.location.LocationUtils;

/**
 * A place shown in the AR view (a peak by default): its position, its distance, bearing and
 * elevation angle as seen from the current location, and the screen area where it was last drawn,
 * which is what a tap hits.
 */
public class ARMarker {

	protected static final float SYMBOL_SIZE = 24f;

	private final String mName;
	private final double mLatitude;
	private final double mLongitude;
	private final double mAltitude;

	private double mDistance = 0;
	private float mBearing = 0;
	private float mElevation = 0;

	private RectF mTouchArea = null;

	public ARMarker(String name, double latitude, double longitude, double altitude) {
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
	}

	public String getName() {
		return mName;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	/** Metres from the location last given to calcRelativePosition. */
	public synchronized double getDistance() {
		return mDistance;
	}

	/** Compass direction in degrees from the location last given to calcRelativePosition. */
	public synchronized float getBearing() {
		return mBearing;
	}

	/**
	 * Degrees above (+) or below (-) the horizon, seen from the location last given. A place
	 * without altitude (0) or a location without one counts as level.
	 */
	public synchronized float getElevation() {
		return mElevation;
	}

	public synchronized void calcRelativePosition(Location location) {
		float[] results = new float[2];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLatitude, mLongitude, results);
		mDistance = results[0];
		mBearing = Calculator.normalizeDegrees(results[1]);
		if (mAltitude > 0 && location.hasAltitude() && mDistance > 0) {
			mElevation = (float) Math.toDegrees(Math.atan2(mAltitude - location.getAltitude(), mDistance));
		} else {
			mElevation = 0;
		}
	}

	/** True when (x, y), in AR view coordinates, lies on the marker as last drawn. */
	public synchronized boolean handleClick(float x, float y) {
		return mTouchArea != null && mTouchArea.contains(x, y);
	}

	/** Forgets the drawn area, e.g. when the marker is out of view. */
	public synchronized void hide() {
		mTouchArea = null;
	}

	/**
	 * Draws the symbol with its bottom at (x, y) and the label above it: the name, then altitude
	 * and distance.
	 */
	public synchronized void draw(Canvas canvas, float x, float y, Paint textPaint, Paint labelPaint) {
		RectF symbol = drawSymbol(canvas, x, y);
		String info = (mAltitude > 0 ? Math.round(mAltitude) + " m, " : "") + LocationUtils.asReadableDistance(mDistance);
		float lineHeight = textPaint.getTextSize() * 1.2f;
		float width = Math.max(textPaint.measureText(mName), textPaint.measureText(info)) + 12f;
		RectF label = new RectF(x - width / 2, symbol.top - 2 * lineHeight - 10f, x + width / 2, symbol.top - 4f);
		canvas.drawRoundRect(label, 6f, 6f, labelPaint);
		canvas.drawText(mName, x, label.top + lineHeight, textPaint);
		canvas.drawText(info, x, label.top + 2 * lineHeight, textPaint);
		mTouchArea = new RectF(label);
		mTouchArea.union(symbol);
	}

	/** Draws the marker's symbol, a peak, with its bottom centre at (x, y); returns its bounds. */
	protected RectF drawSymbol(Canvas canvas, float x, float y) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(120, 72, 32));
		paint.setStyle(Paint.Style.FILL);
		Path peak = new Path();
		peak.moveTo(x - SYMBOL_SIZE / 2, y);
		peak.lineTo(x, y - SYMBOL_SIZE);
		peak.lineTo(x + SYMBOL_SIZE / 2, y);
		peak.close();
		canvas.drawPath(peak, paint);
		return new RectF(x - SYMBOL_SIZE / 2, y - SYMBOL_SIZE, x + SYMBOL_SIZE / 2, y);
	}
}
