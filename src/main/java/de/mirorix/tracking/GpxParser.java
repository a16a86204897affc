/*
 * Reads a GPX file, from a file path or a content URI, with a pull parser into plain holders, then
 * turns them into GPXTrack objects. parse walks the XML once and collects the file's name, the
 * tracks and routes with their points in geometry format, and the waypoints; any exception makes
 * it return null. parseTrackTitles offers the tracks for choice. parseFromFile builds one track
 * from the chosen index or from all tracks, with its geometry, start position, recording time and
 * the file's waypoints.
 */
package de.mirorix.tracking;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads GPX files (1.0 and 1.1): tracks ("trk") and routes ("rte") with their points, and the
 * waypoints ("wpt"). Geometry points are written as "lon,lat,alt,timeMs" (altitude
 * Integer.MAX_VALUE and time 0 when the file has none).
 */
public class GpxParser {

	/** One track or route of a file: its name and its geometry points. */
	private static class ParsedTrack {
		String name;
		List<String> points = new ArrayList<String>();
		/**
		 * Times in ms of the first and last point that has a time; 0 while no point has one.
		 */
		long firstTime;
		long lastTime;
	}

	private static class ParsedFile {
		String name;
		List<ParsedTrack> tracks = new ArrayList<ParsedTrack>();
		ArrayList<GPXWaypoint> waypoints = new ArrayList<GPXWaypoint>();
	}

	/**
	 * The tracks of the file, with their titles only; with more than one, a first entry stands
	 * for all tracks merged. Null if the file cannot be read.
	 */
	public static List<GPXTrack> parseTrackTitles(Context context, Uri uri) {
		ParsedFile file = parse(context, uri);
		if (file == null) {
			return null;
		}
		List<GPXTrack> result = new ArrayList<GPXTrack>();
		// With several tracks the merged entry comes first, so track i sits at entry i + 1.
		if (file.tracks.size() > 1) {
			result.add(createTrack(context.getString(R.string.Alle_Tracks)));
		}
		for (int i = 0; i < file.tracks.size(); i++) {
			result.add(createTrack(trackName(file, file.tracks.get(i), i)));
		}
		return result;
	}

	/**
	 * The track with the given index, or for a negative index all tracks merged into one, as a
	 * list of one; null if the file cannot be read or has no such track.
	 */
	public static List<GPXTrack> parseFromFile(Context context, Uri uri, int trackIndex) {
		ParsedFile file = parse(context, uri);
		// A file without tracks, or an index past the last track, gives null.
		if (file == null || file.tracks.isEmpty() || trackIndex >= file.tracks.size()) {
			return null;
		}
		List<ParsedTrack> tracks = new ArrayList<ParsedTrack>();
		String title;
		if (trackIndex >= 0) {
			tracks.add(file.tracks.get(trackIndex));
			title = trackName(file, file.tracks.get(trackIndex), trackIndex);
		} else {
			tracks.addAll(file.tracks);
			// The merged title is a single track's own name, else the name given inside the GPX,
			// else the file name without ".gpx".
			title = file.tracks.size() == 1 ? trackName(file, file.tracks.get(0), 0) : (file.name != null ? file.name : fileName(uri));
		}

		StringBuilder geometry = new StringBuilder();
		int recordingTime = 0;
		for (ParsedTrack track : tracks) {
			for (String point : track.points) {
				// The points of all chosen tracks join into one space-separated geometry, in file
				// order.
				if (geometry.length() > 0) {
					geometry.append(' ');
				}
				geometry.append(point);
			}
			// Only a track with two different times adds to the recording time, in whole seconds:
			// 10:00:00 to 10:30:00 adds 1800. Gaps between tracks are not counted.
			if (track.firstTime > 0 && track.lastTime > track.firstTime) {
				recordingTime += (int) ((track.lastTime - track.firstTime) / 1000);
			}
		}
		if (geometry.length() == 0) {
			return null;
		}

		GPXTrack track = createTrack(title);
		// The title also serves as the id.
		track.setId(title);
		track.setGeometry(geometry.toString());
		track.setRecordingTime(recordingTime);
		// The first point gives the start position; its third value is the altitude or the
		// missing-altitude marker.
		String[] start = geometry.toString().split(" ")[0].split(",");
		track.setLongitude(Double.parseDouble(start[0]));
		track.setLatitude(Double.parseDouble(start[1]));
		track.setAltitude(Double.parseDouble(start[2]));
		// The waypoints of the whole file go with the track, whichever index was chosen.
		if (!file.waypoints.isEmpty()) {
			track.setGpxWaypoints(file.waypoints);
		}
		List<GPXTrack> result = new ArrayList<GPXTrack>();
		result.add(track);
		return result;
	}

	private static GPXTrack createTrack(String title) {
		GPXTrack track = new GPXTrack();
		track.setType(DetailedTourOrPoiType.gpxtrack.name());
		track.setTitle(title);
		return track;
	}

	private static String trackName(ParsedFile file, ParsedTrack track, int index) {
		if (track.name != null) {
			return track.name;
		}
		// Unnamed tracks take the file's name, numbered from 1 when there are several: in a file
		// named "Hike" with three tracks, index 1 is "Hike 2".
		String base = file.name != null ? file.name : "Track";
		return file.tracks.size() > 1 ? base + " " + (index + 1) : base;
	}

	private static String fileName(Uri uri) {
		String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "Track";
		// "walk.GPX" becomes "walk"; the check ignores case.
		return name.toLowerCase().endsWith(".gpx") ? name.substring(0, name.length() - 4) : name;
	}

	private static ParsedFile parse(Context context, Uri uri) {
		InputStream in = null;
		try {
			// A URI without a scheme, or with "file", is read from its path; any other goes
			// through the content resolver.
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				in = new FileInputStream(new File(uri.getPath()));
			} else {
				in = context.getContentResolver().openInputStream(uri);
			}
			XmlPullParser parser = Xml.newPullParser();
			// With no encoding given, the parser takes it from the document.
			parser.setInput(in, null);

			ParsedFile file = new ParsedFile();
			ParsedTrack track = null;
			GPXWaypoint waypoint = null;
			String lat = null;
			String lon = null;
			String ele = null;
			long time = 0;
			boolean inPoint = false;
			String text = null;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					// Cleared at each start tag, so an end tag only sees text from inside its own
					// element; an empty element leaves null.
					text = null;
					if (tag.equals("trk") || tag.equals("rte")) {
						track = new ParsedTrack();
					} else if (tag.equals("trkpt") || tag.equals("rtept") || tag.equals("wpt")) {
						lat = parser.getAttributeValue(null, "lat");
						lon = parser.getAttributeValue(null, "lon");
						ele = null;
						time = 0;
						if (tag.equals("wpt")) {
							waypoint = new GPXWaypoint();
						} else {
							// Marks that a name seen now belongs to a track point, not to the
							// track.
							inPoint = true;
						}
					}
				} else if (event == XmlPullParser.TEXT) {
					text = parser.getText().trim();
				} else if (event == XmlPullParser.END_TAG) {
					if (tag.equals("ele")) {
						ele = text;
					} else if (tag.equals("time")) {
						time = parseTime(text);
					} else if (tag.equals("name")) {
						// A name goes to the open waypoint first, then to the open track (its
						// first name outside points), and otherwise to the file, where only the
						// first one counts.
						if (waypoint != null) {
							waypoint.setTitle(text);
						} else if (track != null) {
							if (track.name == null && !inPoint) {
								track.name = text;
							}
						} else if (file.name == null) {
							file.name = text;
						}
					} else if ((tag.equals("trkpt") || tag.equals("rtept")) && track != null) {
						inPoint = false;
						// Altitude is truncated to whole meters, "512.7" giving 512, or is
						// Integer.MAX_VALUE without ele; a point then reads e.g.
						// "10.5,47.25,512,0".
						int altitude = ele != null ? (int) Double.parseDouble(ele) : Integer.MAX_VALUE;
						track.points.add(lon + "," + lat + "," + altitude + "," + time);
						// firstTime takes the first timed point; lastTime moves on with each later
						// one.
						if (time > 0) {
							if (track.firstTime == 0) {
								track.firstTime = time;
							}
							track.lastTime = time;
						}
					} else if (tag.equals("wpt") && waypoint != null) {
						// A waypoint without lat or lon throws here, and the catch below makes the
						// whole file unreadable.
						waypoint.setLatitude(Double.parseDouble(lat));
						waypoint.setLongitude(Double.parseDouble(lon));
						if (ele != null) {
							waypoint.setAltitude((int) Double.parseDouble(ele));
						}
						if (waypoint.getTitle() == null) {
							// An untitled waypoint is named after its coordinates, and the title
							// doubles as its id.
							waypoint.setTitle(lat + ", " + lon);
						}
						waypoint.setId(waypoint.getTitle());
						file.waypoints.add(waypoint);
						waypoint = null;
					} else if ((tag.equals("trk") || tag.equals("rte")) && track != null) {
						// Tracks without points are dropped, so every stored track has at least
						// one point.
						if (!track.points.isEmpty()) {
							file.tracks.add(track);
						}
						track = null;
					}
				}
			}
			return file;
		} catch (Exception e) {
			Log.e(GpxParser.class, "GPX file could not be read: " + e.getMessage());
			return null;
		} finally {
			// An error while closing is ignored, since the result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// nothing left to do
				}
			}
		}
	}

	private static long parseTime(String text) {
		// Fractional seconds are cut off before parsing, e.g. "T10:15:30.250Z" becomes
		// "T10:15:30Z". Missing text gives 0, which means no time.
		return text == null ? 0 : DateParser.getDateFromString(text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1"));
	}
}
