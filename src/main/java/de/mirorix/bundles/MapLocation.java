package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place on the map, handed between screens: where the location selection map starts and what it
 * returns.
 */
public class MapLocation implements Parcelable {
	private double mLatitude;
	private double mLongitude;

	public MapLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	private MapLocation(Parcel in) {
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public LatLng asLatLng() {
		return new LatLng(mLatitude, mLongitude);
	}

	/**
	 * Valid when both coordinates are numbers within their ranges and not the unset point 0,0.
	 */
	public boolean isValid() {
		return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude) && Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180
				&& !(mLatitude == 0 && mLongitude == 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}

	public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
		public MapLocation createFromParcel(Parcel in) {
			return new MapLocation(in);
		}

		public MapLocation[] newArray(int size) {
			return new MapLocation[size];
		}
	};
}
