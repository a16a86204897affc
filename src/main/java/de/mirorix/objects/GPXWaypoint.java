package de.mirorix.objects;

/**
 * A named point of a recorded or imported track (a GPX "wpt"). An altitude of Integer.MAX_VALUE
 * means unknown.
 */
public class GPXWaypoint {
	private String id;
	private String title;
	private double latitude;
	private double longitude;
	private int altitude = Integer.MAX_VALUE;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public boolean hasAltitude() {
		return altitude != Integer.MAX_VALUE;
	}
}
