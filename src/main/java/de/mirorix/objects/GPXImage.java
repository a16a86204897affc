package de.mirorix.objects;

/**
 * A photo taken during a recording. The id is the image's "file://" path; the heading is the
 * compass direction in degrees, Integer.MAX_VALUE while unknown.
 */
public class GPXImage extends GPXWaypoint {
	private int heading = Integer.MAX_VALUE;

	public void setHeading(int heading) {
		this.heading = heading;
	}
}
