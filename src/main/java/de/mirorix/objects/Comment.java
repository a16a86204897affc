/*
 * Models a user's comment as a TourOrPoi subtype that can pass between Android components through
 * a Parcel. writeToParcel and the Parcel constructor handle the plain fields in one fixed order.
 * The photos and the attached related object are not part of that order, so a parcel round trip
 * leaves them out.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A user's comment on a tour or offer: title, text, rating and photos. It is kept with the
 * favourites like any object; the object it belongs to is attached after loading.
 */
public class Comment extends TourOrPoi implements Parcelable {
	private String relatedObjectId;
	private String categoryId;
	private long date;
	private String text;
	private int rating;
	private ArrayList<Images.Image> images;

	/**
	 * Marked transient, so it is not part of the serialized form and stays null until
	 * setRelatedObject is called.
	 */
	private transient DetailedTourOrPoi relatedObject;

	public Comment() {
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * A category counts only when the id is non-null and non-empty; an id of spaces still counts
	 * as set.
	 */
	public boolean hasCategory() {
		return categoryId != null && categoryId.length() > 0;
	}

	public String getRelatedObjectId() {
		return relatedObjectId;
	}

	public void setRelatedObjectId(String relatedObjectId) {
		this.relatedObjectId = relatedObjectId;
	}

	public boolean hasRelatedObject() {
		return relatedObjectId != null && relatedObjectId.length() > 0;
	}

	public DetailedTourOrPoi getRelatedObject() {
		return relatedObject;
	}

	public void setRelatedObject(DetailedTourOrPoi relatedObject) {
		this.relatedObject = relatedObject;
	}

	/**
	 * A comment has content when it holds a title, a text, a rating or a photo.
	 */
	public boolean hasContent() {
		// Whitespace-only text does not count: text "  " with rating 0, no title and no photos
		// gives false. Calling getGalleryImages here may create the empty image list as a side
		// effect.
		return hasTitle() || (text != null && text.trim().length() > 0) || rating > 0 || getGalleryImages().size() > 0;
	}

	/**
	 * Creates the list lazily, so callers never get null and can add photos to the returned list
	 * directly.
	 */
	public ArrayList<Images.Image> getGalleryImages() {
		if (images == null)
			images = new ArrayList<Images.Image>();
		return images;
	}

	/**
	 * Returns itself, so code that asks any TourOrPoi for its comment gets this object.
	 */
	@Override
	public Comment getComment() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Comment(Parcel) must read in exactly this order: id, title, text, rating, date,
		// categoryId, relatedObjectId. A change to one side needs the same change to the other.
		dest.writeString(getId());
		dest.writeString(getTitle());
		dest.writeString(text);
		dest.writeInt(rating);
		dest.writeLong(date);
		dest.writeString(categoryId);
		dest.writeString(relatedObjectId);
	}

	/**
	 * Restores the fields in the order writeToParcel wrote them; images stay null until
	 * getGalleryImages creates an empty list.
	 */
	protected Comment(Parcel in) {
		setId(in.readString());
		setTitle(in.readString());
		text = in.readString();
		rating = in.readInt();
		date = in.readLong();
		categoryId = in.readString();
		relatedObjectId = in.readString();
	}

	/**
	 * The Parcelable contract needs this creator to rebuild Comment objects and arrays from a
	 * Parcel.
	 */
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
