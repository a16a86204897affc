package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A menu loaded from the web: a title and entries that each open a navigation uri.
 */
public class DynamicMenu {
	private String title;
	private ArrayList<Item> items;

	public String getTitle() {
		return title;
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	public static class Item {
		private String title;
		private String uri;
		private String icon;

		public String getTitle() {
			return title;
		}

		public String getUri() {
			return uri;
		}

		public String getIcon() {
			return icon;
		}
	}
}
