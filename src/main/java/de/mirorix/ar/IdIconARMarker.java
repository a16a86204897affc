package de.mirorix.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An AR marker for a listed tour or point of interest: it carries the object's id, which a tap
 * hands back, and is drawn with an icon.
 */
public class IdIconARMarker extends ARMarker {

	private final String mId;
	private final Bitmap mIcon;

	public IdIconARMarker(String id, String name, double latitude, double longitude, double altitude, Bitmap icon) {
		super(name, latitude, longitude, altitude);
		mId = id;
		mIcon = icon;
	}

	public String getId() {
		return mId;
	}

	@Override
	protected RectF drawSymbol(Canvas canvas, float x, float y) {
		if (mIcon == null) {
			return super.drawSymbol(canvas, x, y);
		}
		RectF bounds = new RectF(x - mIcon.getWidth() / 2f, y - mIcon.getHeight(), x + mIcon.getWidth() / 2f, y);
		canvas.drawBitmap(mIcon, null, bounds, null);
		return bounds;
	}
}
