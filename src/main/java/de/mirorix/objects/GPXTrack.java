package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded or imported track. The geometry holds "lon,lat,alt,timeMs" points separated by
 * spaces (altitude Integer.MAX_VALUE when unknown); the geometry template is a track shown
 * beside the recording as a guide. Times are in seconds, speeds in km/h.
 */
public class GPXTrack extends DetailedTourOrPoi {
	private String geometryTemplate;
	private int recordingTime;
	private int movementTime;
	private double totalAverageSpeed;
	private double averageSpeed;
	private double maxSpeed;
	private double gpsTimestamp;
	private ArrayList<GPXWaypoint> gpxWaypoints;
	private ArrayList<GPXImage> gpxImages;

	public String getGeometryTemplate() {
		return geometryTemplate;
	}

	public void setGeometryTemplate(String geometryTemplate) {
		this.geometryTemplate = geometryTemplate;
	}

	public int getRecordingTime() {
		return recordingTime;
	}

	public void setRecordingTime(int recordingTime) {
		this.recordingTime = recordingTime;
	}

	public int getMovementTime() {
		return movementTime;
	}

	public void setMovementTime(int movementTime) {
		this.movementTime = movementTime;
	}

	public double getTotalAverageSpeed() {
		return totalAverageSpeed;
	}

	public void setTotalAverageSpeed(double totalAverageSpeed) {
		this.totalAverageSpeed = totalAverageSpeed;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/** Time of the last track point, in seconds since 1970; 0 when unknown. */
	public void setGpsTimestamp(double gpsTimestamp) {
		this.gpsTimestamp = gpsTimestamp;
	}

	public ArrayList<GPXWaypoint> getGpxWaypoints() {
		return gpxWaypoints;
	}

	public void setGpxWaypoints(ArrayList<GPXWaypoint> gpxWaypoints) {
		this.gpxWaypoints = gpxWaypoints;
	}

	public ArrayList<GPXImage> getGpxImages() {
		return gpxImages;
	}

	public void setGpxImages(ArrayList<GPXImage> gpxImages) {
		this.gpxImages = gpxImages;
	}

	/** A new list of the waypoints followed by the images. */
	public List<GPXWaypoint> getGpxItems() {
		List<GPXWaypoint> items = new ArrayList<GPXWaypoint>();
		if (gpxWaypoints != null) {
			items.addAll(gpxWaypoints);
		}
		if (gpxImages != null) {
			items.addAll(gpxImages);
		}
		return items;
	}
}
