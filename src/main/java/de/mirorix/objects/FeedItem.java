/*
 * Holds one feed entry as five values fixed at construction. The constructor checks nothing, so
 * any of them may be null.
 */
package de.mirorix.objects;

import java.util.Date;

/**
 * One item of an RSS feed.
 */
public class FeedItem {
	private final String title;
	private final String link;
	/**
	 * The Date is kept as passed, and getDate returns that same object, so a caller changing it
	 * changes this item.
	 */
	private final Date date;
	private final String description;
	private final String imageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl) {
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public Date getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
