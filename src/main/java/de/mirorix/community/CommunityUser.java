/*
 * Holds a community user's profile in a shape Gson can fill from JSON, and exposes it with
 * defaults for missing fields. Sports and qualifications arrive as id arrays and are resolved
 * lazily against the available Property trees set from outside. Author counts come from
 * meta.authorFull when present, or else from one cached empty Author, so the counter methods never
 * need a null check.
 */
package de.mirorix.community;

import de.mirorix.bundles.NamedItem;

import java.util.Vector;

public class CommunityUser {
	
	private Meta meta;
	private String forename;
	private String lastname;
	private String birthday;
	private Configuration configuration;
	private ProfileImage profileImage;
	private String aboutMe;
	private int[] favouredSports;
	private int[] outdoorQualifications;
	
	/**
	 * Cached on first getFavouredSports or getQualifications call; later calls to
	 * setAvailableSports or setAvailableQualifications don't rebuild the cached vector.
	 */
	private Vector<NamedItem> mSports;
	private Vector<NamedItem> mQualifications;
	private Property mAvailableSports;
	private Property mAvailableQualifications;

    private Author mEmptyAuthor;
    
	public class ProfileImage {
		private String id;
	}
	
	public class Meta {
		private Author authorFull;
	}

	public class Author {
		private String name;
		private int publishedConditionsCount;
		private int publishedToursCount;
		private int userCommentsCount;

		/**
		 * Used only by getAuthor's fallback, and called on a throwaway Author instance to build
		 * the zeroed one.
		 */
		public Author createEmptyAuthor() {
			final Author empty = new Author();
			empty.name = "";
			empty.publishedConditionsCount = 0;
			empty.publishedToursCount = 0;
			empty.userCommentsCount = 0;
			return empty;
		}
		
		/**
		 * The getters clamp to zero, so decreasing from 0 stores -1 but still reads back as 0, and
		 * a following increase gives 1.
		 */
		public int getCommentsCount() {
			return userCommentsCount > 0 ? userCommentsCount : 0;
		}
		
		public int getToursCount() {
			return publishedToursCount > 0 ? publishedToursCount : 0;
		}
		
		public void decreaseToursCount() {
			publishedToursCount = getToursCount() - 1;
		}
		
		public int getConditionsCount() {
			return publishedConditionsCount > 0 ? publishedConditionsCount : 0;
		}
		
		public void increaseCommentsCount() {
			userCommentsCount = getCommentsCount() + 1;
		}
		
		public void increaseConditionCount() {
			publishedConditionsCount = getConditionsCount() + 1;
		}
		
		public void decreaseConditionCount() {
			publishedConditionsCount = getConditionsCount() - 1;
		}
		
	}
	
	public class Configuration {
		private boolean oaNewsletterCommon;
		private boolean oaNewsletterSpecial;
		
		public boolean getSubscribesNewsletter() {
			return oaNewsletterCommon || oaNewsletterSpecial;
		}
	}

	public void setAvailableSports(Property availableSports) {
		mAvailableSports = availableSports;
	}

	public void setAvailableQualifications(Property availableQualifications) {
		mAvailableQualifications = availableQualifications;
	}

	/**
	 * The matching available Property must be set before the first call when ids exist, because
	 * createVector looks each id up in it.
	 */
	public Vector<NamedItem> getQualifications() {
		if (mQualifications == null)
			mQualifications = createVector(outdoorQualifications, mAvailableQualifications);
		return mQualifications;
	}

	public Vector<NamedItem> getFavouredSports() {
		if (mSports == null)
			mSports = createVector(favouredSports, mAvailableSports);
		return mSports;
	}

	/**
	 * Keeps the ids' order and skips ids with no matching item; null ids give an empty vector, so
	 * e.g. {3, 99} with only 3 known yields one item.
	 */
	private Vector<NamedItem> createVector(int[] ids, Property props) {
		final Vector<NamedItem> result = new Vector<NamedItem>();
		if (ids != null) {
			for (int i = 0; i < ids.length; ++i) {
				final NamedItem namedItem = props.getNamedItemById(ids[i]);
				if (namedItem != null) result.add(namedItem);
			}
		}
		return result;
	}

	public String getFullName() {
		return getAuthor().name;
	}
	
	public String getForename() {
		return forename != null ? forename : "";
	}
	
	public String getLastname() {
		return lastname != null ? lastname : "";
	}
	
	public String getImageId() {
		return profileImage != null ? profileImage.id : "";
	}
	
	public String getAboutMe() {
		return aboutMe != null ? aboutMe : "";
	}
	
	
	public int getToursCount() {
		return getAuthor().getToursCount();
	}
	
	public void decreaseToursCount() {
		getAuthor().decreaseToursCount();
	}

	public int getConditionsCount() {
		return getAuthor().getConditionsCount();
	}
	
	public void increaseConditionCount() {
		getAuthor().increaseConditionCount();
	}
	
	public void decreaseConditionCount() {
		getAuthor().decreaseConditionCount();
	}
	
	public int getCommentsCount() {
		return getAuthor().getCommentsCount();
	}
	
	public void increaseCommentsCount() {
		getAuthor().increaseCommentsCount();
	}
	
	/**
	 * Reorders a date string of at least 11 characters, e.g. "1985-04-23T00:00" becomes
	 * "23.04.1985"; a plain "1985-04-23" is only 10 long and yields "--".
	 */
	public String getBirthday() {
		return birthday == null || birthday.length() < 11 ? "--" : 
			birthday.substring(8, 10) + "." + birthday.substring(5, 7) + "." + birthday.substring(0, 4);
	}
	
	public boolean getSubscribesNewsletter() {
		return configuration != null ? configuration.getSubscribesNewsletter() : false;
	}
	
	/**
	 * Counter changes made while meta.authorFull is missing go to the cached empty author and
	 * persist there.
	 */
	private Author getAuthor() {
		if (meta != null && meta.authorFull != null) {
			return meta.authorFull;
		}
		if (mEmptyAuthor == null) {
			mEmptyAuthor = new Author().createEmptyAuthor();
		}
		return mEmptyAuthor;
	}
	
}
