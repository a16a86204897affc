package de.mirorix.objects;

/**
 * The source of an object: a partner with name, link, favicon and logo.
 */
public class Source {
	private String id;
	private String name;
	private String url;
	private Favicon favicon;
	private Logo logo;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Favicon getFavicon() {
		return favicon;
	}

	public Logo getLogo() {
		return logo;
	}

	public static class Logo {
		private String id;
		private boolean logo;

		public String getId() {
			return id;
		}

		public boolean isLogo() {
			return logo;
		}
	}
}
