/*
 * A parcelable tree node that holds an integer id, a name, a description and a list of child
 * nodes. writeToParcel writes the fields in the order id, name, description, children. The private
 * Parcel constructor reads them back in that same order, and readList rebuilds the child nodes
 * through CREATOR. getChildsAsArray turns the names of the direct children into an array.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NamedItem implements Parcelable {

	private int mId;
	private String mName;
	private String mDescription;
	private ArrayList<NamedItem> mChildren;

	public NamedItem(int id, String name) {
		// The description defaults to an empty string.
		this(id, name, "");
	}

	public NamedItem(int id, String name, String description) {
		this.mId = id;
		this.mName = name;
		this.mDescription = description;
		this.mChildren = new ArrayList<NamedItem>();
	}

	/**
	 * The reads must follow the exact order of writeToParcel. If either side changes alone, the
	 * fields that follow are read from the wrong positions.
	 */
	private NamedItem(Parcel in) {
		this.mId = in.readInt();
		this.mName = in.readString();
		this.mDescription = in.readString();
		this.mChildren = new ArrayList<NamedItem>();
		// The NamedItem class loader lets readList find CREATOR for each nested child, so whole
		// subtrees come back.
		in.readList(mChildren, NamedItem.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeList(mChildren);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void addChild(NamedItem item) {
		mChildren.add(item);
	}

	public int getChildrenCount() {
		return mChildren != null ? mChildren.size() : 0;
	}

	public NamedItem getChild(int pPos) {
		return mChildren.get(pPos);
	}

	public CharSequence[] getChildsAsArray() {
		// Only direct children are included, in insertion order. With children named A, B and C,
		// the result is {A, B, C}.
		CharSequence[] arrayOfStrings = new CharSequence[getChildrenCount()];
		for (int i = 0; i < getChildrenCount(); i++)
			arrayOfStrings[i] = getChild(i).getName();

		return arrayOfStrings;
	}

	public static final Parcelable.Creator<NamedItem> CREATOR = new Parcelable.Creator<NamedItem>() {
		public NamedItem createFromParcel(Parcel in) {
			return new NamedItem(in);
		}

		public NamedItem[] newArray(int size) {
			return new NamedItem[size];
		}
	};
}
