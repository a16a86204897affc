/*
 * Carries a small snapshot of a TourOrPoi (title, id, icon name and coordinates) across Android
 * Parcel boundaries. writeToParcel and the Parcel constructor must keep the same field order,
 * because a Parcel is read back in sequence. Android rebuilds instances through CREATOR.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TourOrPoiParcelable implements Parcelable {
  private String mTitle;
  private String mId;
  private String mIconName;
  private double mLatitude;
  private double mLongitude;
  private double mAltitude;
  
  /**
   * Copies the values at construction time, so later changes to the source TourOrPoi are not
   * reflected.
   */
  public TourOrPoiParcelable(TourOrPoi tourOrPoi) {
    mTitle = tourOrPoi.getTitle();
    mId = tourOrPoi.getId();
    mIconName = tourOrPoi.getIconName();
    mLatitude = tourOrPoi.getLatitude();
    mLongitude = tourOrPoi.getLongitude();
    mAltitude = tourOrPoi.getAltitude();
  }

  /**
   * The read order must match writeToParcel exactly: three strings, then latitude, longitude and
   * altitude.
   */
  public TourOrPoiParcelable(Parcel parcel) {
    mTitle = parcel.readString();
    mId = parcel.readString();
    mIconName = parcel.readString();
    mLatitude = parcel.readDouble();
    mLongitude = parcel.readDouble();
    mAltitude = parcel.readDouble();
  }
  
  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flag) {
    dest.writeString(mTitle);
    dest.writeString(mId);
    dest.writeString(mIconName);
    dest.writeDouble(mLatitude);
    dest.writeDouble(mLongitude);
    dest.writeDouble(mAltitude);
  }
  
  /**
   * Android looks up this field by the name CREATOR, so it must stay public, static and final
   * under that name.
   */
  public static final Parcelable.Creator<TourOrPoiParcelable> CREATOR = new Parcelable.Creator<TourOrPoiParcelable>() {
    @Override
    public TourOrPoiParcelable createFromParcel(Parcel in) {
        return new TourOrPoiParcelable(in); 
    }
 
    @Override
    public TourOrPoiParcelable[] newArray(int size) {
        return new TourOrPoiParcelable[size];
    }
  };
  
  public static Parcelable.Creator<TourOrPoiParcelable> getCreator() {
    return CREATOR;
  }
  
  public String getTitle() {
    return mTitle;
  }

  public String getId() {
    return mId;
  }
  
  public String getIconName() {
    return mIconName;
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
  
}
