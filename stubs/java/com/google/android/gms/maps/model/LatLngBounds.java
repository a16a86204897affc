// Stand-in for the map renderer's LatLngBounds value class: contains and including compute for real.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box in which a west longitude greater than the east one means the box
 * crosses the 180th meridian, as in the library; unlike the library class, this stub is not
 * Parcelable, so it cannot be put in a Bundle or an Intent.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && containsLongitude(point.longitude);
	}

	/** The smallest bounds holding these bounds and the point; a longitude is reached by the shorter side. */
	public LatLngBounds including(LatLng point) {
		double south = Math.min(southwest.latitude, point.latitude);
		double north = Math.max(northeast.latitude, point.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (!containsLongitude(point.longitude)) {
			if (eastwardDistance(point.longitude, west) < eastwardDistance(east, point.longitude)) {
				west = point.longitude;
			} else {
				east = point.longitude;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public LatLng getCenter() {
		double west = southwest.longitude;
		double east = northeast.longitude;
		double lon = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lon);
	}

	private boolean containsLongitude(double lon) {
		double west = southwest.longitude;
		double east = northeast.longitude;
		return west <= east ? (west <= lon && lon <= east) : (west <= lon || lon <= east);
	}

	private static double eastwardDistance(double from, double to) {
		return ((to - from) % 360 + 360) % 360;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest) && northeast.equals(((LatLngBounds) o).northeast);
	}

	@Override
	public int hashCode() {
		return southwest.hashCode() * 31 + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			if (Double.isNaN(mWest)) {
				mWest = point.longitude;
				mEast = point.longitude;
			} else {
				LatLngBounds grown = new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast)).including(point);
				mWest = grown.southwest.longitude;
				mEast = grown.northeast.longitude;
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(mWest)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
