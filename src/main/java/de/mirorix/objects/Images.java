/*
 * Wraps an object's image list under the field name image; each entry carries an id, a title and a
 * description.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * The gallery images of an object.
 */
public class Images {
	private ArrayList<Image> image;

	public ArrayList<Image> getImage() {
		return image;
	}

	public static class Image {
		private String id;
		private String title;
		private String description;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}
	}
}
