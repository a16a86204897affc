package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.bundles.NamedItem;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Provides data to update a users' profile
 * 
 */
public class EditProfile implements Parcelable {
	/*
	 * User Data
	 */
	private String mForename;
	private String mLastname;
	private String mAboutMe;
	/*
	 * Image
	 */
	private String mImageId;
	/**
	 * An empty string means no new image is picked. hasImagePath calls equals on this field, so it
	 * has to stay non-null.
	 */
	private String mNewImagePath;
	/**
	 * A deletion request and a new path exclude each other: requestImageDeletion clears the path,
	 * and a non-empty setImagePath clears the request.
	 */
	private boolean mRequestImageDeletion;
	/*
	 * Activities & Qualifications
	 */
	private Vector<NamedItem> mActivities;
	private Vector<NamedItem> mQualifications;

	/**
	 * Constructor to create a new EditProfile instance from a CommunityUser. <i>Note that the lists of activities and qualifications is
	 * copied.</i>
	 */
	public EditProfile(CommunityUser user) {
		// Every user field read here must be non-null, because new String(null) throws
		// NullPointerException.
		mForename = new String(user.getForename());
		mLastname = new String(user.getLastname());
		mAboutMe = new String(user.getAboutMe());
		mImageId = new String(user.getImageId());
		mNewImagePath = "";
		mRequestImageDeletion = false;

		// The lists are copied, so edits here leave the user's lists intact for hasActivityChanges
		// and hasQualificationChanges to compare against.
		mActivities = new Vector<NamedItem>(user.getFavouredSports());
		mQualifications = new Vector<NamedItem>(user.getQualifications());
	}

	/**
	 * Constructor to create a new Edit Profile with no data set.
	 */
	public EditProfile() {
		mForename = "";
		mLastname = "";
		mAboutMe = "";
		mImageId = "";
		mNewImagePath = "";
		mRequestImageDeletion = false;
		mActivities = new Vector<NamedItem>();
		mQualifications = new Vector<NamedItem>();
	}

	/**
	 * Reads must follow exactly the order used in writeToParcel. The flag travels as a byte, and
	 * any non-zero value means true.
	 */
	private EditProfile(Parcel in) {
		mForename = in.readString();
		mLastname = in.readString();
		mAboutMe = in.readString();
		mImageId = in.readString();
		mNewImagePath = in.readString();
		mRequestImageDeletion = in.readByte() != 0;
		mActivities = new Vector<NamedItem>();
		in.readTypedList(mActivities, NamedItem.CREATOR);
		mQualifications = new Vector<NamedItem>();
		in.readTypedList(mQualifications, NamedItem.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order must be mirrored in the Parcel constructor.
		dest.writeString(mForename);
		dest.writeString(mLastname);
		dest.writeString(mAboutMe);
		dest.writeString(mImageId);
		dest.writeString(mNewImagePath);
		dest.writeByte((byte) (mRequestImageDeletion ? 1 : 0));
		dest.writeTypedList(mActivities);
		dest.writeTypedList(mQualifications);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getForename() {
		return mForename;
	}

	public void setForename(String forename) {
		mForename = forename;
	}

	public String getLastname() {
		return mLastname;
	}

	public void setLastname(String lastname) {
		mLastname = lastname;
	}

	public String getAboutMe() {
		return mAboutMe;
	}

	public void setAboutMe(String aboutme) {
		mAboutMe = aboutme;
	}

	public String getImageId() {
		return mImageId;
	}

	public void requestImageDeletion() {
		// Remove new path if any
		mNewImagePath = "";
		// Request new
		mRequestImageDeletion = true;
	}

	public boolean imageDeletionRequested() {
		return mRequestImageDeletion;
	}

	public void setImagePath(String path) {
		mNewImagePath = path;

		if (path != null && !path.equals("")) {
			// no deletion of image at the back-end
			mRequestImageDeletion = false;
		}
	}

	public void resetNewImagePath() {
		mNewImagePath = "";
	}

	public String getImagePath() {
		return mNewImagePath;
	}

	public boolean hasImagePath() {
		return !mNewImagePath.equals("");
	}

	/**
	 * Test if the given user has changes related to activities
	 * 
	 * @param user - a community user
	 * @return a boolean indicating that contained activities have been changed or not
	 */
	public boolean hasActivityChanges(CommunityUser user) {
		Vector<NamedItem> userSports = user.getFavouredSports();
		// Ids are compared by position, so the same items in another order count as a change, e.g.
		// [3, 5] against [5, 3] returns true.
		if (userSports.size() == mActivities.size()) {
			for (int i = 0; i < mActivities.size(); ++i) {
				if (mActivities.get(i).getId() != userSports.get(i).getId()) {
					return true;
				}
			}
			return false;
		}
		else {
			return true;
		}
	}

	public Vector<NamedItem> getActivities() {
		return mActivities;
	}

	public ArrayList<Integer> getActivityIds() {
		// The ids keep the order of the activity list.
		ArrayList<Integer> result = new ArrayList<Integer>(mActivities.size());
		for (int i = 0; i < mActivities.size(); ++i) {
			result.add(mActivities.get(i).getId());
		}
		return result;
	}

	/**
	 * Add this activity to the activity list. When already present this method returns false, otherwise true.
	 * 
	 * @param activity - activity to add
	 */
	public boolean addActivity(NamedItem activity) {
		// Check if user already has this activity. If so skip and return false
		for (NamedItem item : mActivities) {
			// Duplicates are detected by id only, not by name.
			if (item.getId() == activity.getId()) {
				// No new element
				return false;
			}
		}
		// Add the new activity
		mActivities.add(activity);
		// A new activity was added
		return true;
	}

	/**
	 * Remove this activity if present. When not present this method returns false.
	 * 
	 * @return true if the activity had been in list, false if not.
	 */
	public boolean removeActivity(NamedItem activity) {
		// Search for current activity
		for (int index = mActivities.size() - 1; index >= 0; --index) {
			// The search runs backwards and removes only the last entry with that id.
			if (mActivities.get(index).getId() == activity.getId()) {
				// Remove the item here and return
				mActivities.remove(index);
				return true;
			}
		}
		/*
		 * No activity with this id found
		 */
		return false;
	}

	/**
	 * Test if the given user has changes related to qualifications
	 * 
	 * @param user - a community user
	 * @return a boolean indicating that contained qualifications have been changed or not
	 */
	public boolean hasQualificationChanges(CommunityUser user) {
		Vector<NamedItem> userQualifications = user.getQualifications();
		if (userQualifications.size() == mQualifications.size()) {
			for (int i = 0; i < mQualifications.size(); ++i) {
				if (mQualifications.get(i).getId() != userQualifications.get(i).getId()) {
					return true;
				}
			}
			return false;
		}
		else {
			return true;
		}
	}

	public Vector<NamedItem> getQualifications() {
		return mQualifications;
	}

	public ArrayList<Integer> getQualificationIds() {
		ArrayList<Integer> result = new ArrayList<Integer>(mQualifications.size());
		for (int i = 0; i < mQualifications.size(); ++i) {
			result.add(mQualifications.get(i).getId());
		}
		return result;
	}

	/**
	 * Add this qualification to the qualification list. When already present this method returns false, otherwise true.
	 * 
	 * @param qualification - qualification to add
	 */
	public boolean addQualification(NamedItem qualification) {
		// Check if user already has this qualification. If so skip and return false
		for (NamedItem item : mQualifications) {
			if (item.getId() == qualification.getId()) {
				// No new element
				return false;
			}
		}
		// Add the new qualification
		mQualifications.add(qualification);
		// A new qualification was added
		return true;
	}

	/**
	 * Remove this qualification if present. When not present this method returns false.
	 * 
	 * @return true if the qualification had been in list, false if not.
	 */
	public boolean removeQualification(NamedItem qualification) {
		// Search for current qualification
		for (int index = mQualifications.size() - 1; index >= 0; --index) {
			// The search runs backwards and removes only the last entry with that id.
			if (mQualifications.get(index).getId() == qualification.getId()) {
				// Remove the item here and return
				mQualifications.remove(index);
				return true;
			}
		}
		/*
		 * No qualification with this id found
		 */
		return false;
	}

	/**
	 * Check if the user represented by this profile has any changes to the specified user.
	 * 
	 * @param user - user to compare
	 * @return a boolean value indicating having changes or not
	 */
	public boolean hasChanges(CommunityUser user) {
		// Check all complex data
		return (!user.getForename().equals(mForename) || !user.getLastname().equals(mLastname) || !user.getAboutMe().equals(mAboutMe)
				|| !user.getImageId().equals(mImageId) || hasImagePath() || mRequestImageDeletion
				|| hasActivityChanges(user) || hasQualificationChanges(user));
	}

	public static final Parcelable.Creator<EditProfile> CREATOR = new Parcelable.Creator<EditProfile>() {
		@Override
		public EditProfile createFromParcel(Parcel in) {
			return new EditProfile(in);
		}

		@Override
		public EditProfile[] newArray(int size) {
			return new EditProfile[size];
		}
	};
}
