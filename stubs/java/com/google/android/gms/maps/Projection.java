// Stand-in for the map renderer's Projection: screen pixels to and from Web-Mercator coordinates, computed for real.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	/** Width of the whole world in pixels at zoom 0. */
	static final double TILE_SIZE = 256.0;
	private final double mCenterX, mCenterY, mScale;
	private final int mWidth, mHeight;

	Projection(LatLng center, float zoom, int width, int height) {
		mScale = TILE_SIZE * Math.pow(2, zoom);
		mCenterX = worldX(center.longitude) * mScale;
		mCenterY = worldY(center.latitude) * mScale;
		mWidth = width;
		mHeight = height;
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude as a Mercator fraction of the world's height, 0 at the top. */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng fromWorld(double x, double y) {
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(latitude, x * 360.0 - 180.0);
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (mCenterX + point.x - mWidth / 2.0) / mScale;
		double y = Math.max(0, Math.min(1, (mCenterY + point.y - mHeight / 2.0) / mScale));
		return fromWorld(x, y);
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) * mScale - mCenterX;
		// the shorter way round the world
		if (dx > mScale / 2) {
			dx -= mScale;
		} else if (dx < -mScale / 2) {
			dx += mScale;
		}
		return new Point((int) Math.round(dx + mWidth / 2.0), (int) Math.round(worldY(location.latitude) * mScale - mCenterY + mHeight / 2.0));
	}

	public VisibleRegion getVisibleRegion() {
		LatLng northwest = fromScreenLocation(new Point(0, 0));
		LatLng southeast = fromScreenLocation(new Point(mWidth, mHeight));
		// a view wider than the world sees every longitude
		boolean whole = mWidth >= mScale;
		return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, whole ? -180 : northwest.longitude),
				new LatLng(northwest.latitude, whole ? 179.999999 : southeast.longitude)));
	}
}
