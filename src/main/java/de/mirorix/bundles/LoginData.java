package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The community login as typed: e-mail, password and whether the user wants them kept for the
 * automatic login at the next start.
 */
public class LoginData implements Parcelable {

	private String mUser;
	private String mPassword;
	private boolean mKeepData;

	public LoginData() {
		mUser = "";
		mPassword = "";
	}

	public LoginData(String user, String password, boolean keepData) {
		mUser = user != null ? user : "";
		mPassword = password != null ? password : "";
		mKeepData = keepData;
	}

	private LoginData(Parcel in) {
		this(in.readString(), in.readString(), in.readByte() != 0);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUser);
		dest.writeString(mPassword);
		dest.writeByte((byte) (mKeepData ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		mUser = user;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public boolean getKeepData() {
		return mKeepData;
	}

	public void setRememberData(boolean keepData) {
		mKeepData = keepData;
	}

	/**
	 * True when the user asked to keep the data and both e-mail and password are there.
	 */
	public boolean autoLogin() {
		return mKeepData && mUser != null && mUser.length() > 0 && mPassword != null && mPassword.length() > 0;
	}

	public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
		public LoginData createFromParcel(Parcel in) {
			return new LoginData(in);
		}

		public LoginData[] newArray(int size) {
			return new LoginData[size];
		}
	};
}
