package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment that the user writes: the object's comment (title, text, rating, date, category and
 * related object) and the file path of the photo sent with it, parcelled as this class so that it
 * comes back from a saved state as itself.
 */
public class Comment extends de.mirorix.objects.Comment {
	private String mImagePath;

	public Comment() {
	}

	private Comment(Parcel in) {
		super(in);
		mImagePath = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mImagePath);
	}

	/** The photo's file path, or null. */
	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String path) {
		mImagePath = path;
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
