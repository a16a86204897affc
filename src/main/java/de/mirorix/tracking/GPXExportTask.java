/*
 * Writes a track in the background twice: as a GPX 1.1 file built with the platform's XML
 * serializer, and as the app's own cached track data in a folder next to it. doInBackground
 * creates the folder, then writes the GPX file, then the cache file, and any exception ends the
 * task with false. Photo waypoints link to their files by a path relative to the GPX file.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stores a track in the given directory: "<file name>.gpx" as GPX 1.1 (waypoints and photos as
 * "wpt", the geometry as one track segment) and the track's data as "<file name>.tour/tour". A
 * track without an id (not yet named) is not stored. With showProgress and an activity, a progress
 * dialog shows while it runs.
 */
public class GPXExportTask extends LoadWithProgressTask<Void, Void, Boolean> {

	private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

	private final boolean mShowProgress;
	private final GPXTrack mTrack;
	private final File mDirectory;

	public GPXExportTask(boolean showProgress, Activity activity, GPXTrack track, File directory) {
		super(activity);
		mShowProgress = showProgress;
		mTrack = track;
		mDirectory = directory;
	}

	@Override
	protected boolean showProgress() {
		// The dialog shows only when the flag and the base class both allow it.
		return mShowProgress && super.showProgress();
	}

	@Override
	protected void onDialogCancelled() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Without a track or its id nothing is written and the result is false.
		if (mTrack == null || mTrack.getId() == null) {
			return false;
		}
		try {
			String filename = mTrack.generateFilename();
			// The folder is created before anything is written, because the cache file goes inside
			// it.
			File trackDir = new File(mDirectory, filename.concat(".tour"));
			trackDir.mkdirs();
			// Photo links are relative to the GPX file, so the file and its folder can be moved
			// together.
			writeGpx(new File(mDirectory, filename.concat(".gpx")), filename.concat(".tour/"));
			OAApiV1.instance(MyApplication.getAppContext()).cacheGPXTrackToFile(mTrack, new File(trackDir, "tour"));
			return true;
		} catch (Exception e) {
			Log.e(getClass(), "GPX export failed: " + e.getMessage());
			return false;
		}
	}

	private void writeGpx(File file, String imagePathPrefix) throws IOException {
		// GPX times are in UTC with a literal Z; Locale.US keeps the digits ASCII.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The writer's encoding matches the one declared in the XML header.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.startDocument("UTF-8", null);
			// The empty prefix makes GPX the default namespace, so tags are written without a
			// prefix.
			xml.setPrefix("", GPX_NAMESPACE);
			xml.startTag(GPX_NAMESPACE, "gpx");
			xml.attribute(null, "version", "1.1");
			xml.attribute(null, "creator", MyApplication.getStringValue(R.string.app_name));

			xml.startTag(GPX_NAMESPACE, "metadata");
			text(xml, "name", mTrack.getTitle());
			xml.endTag(GPX_NAMESPACE, "metadata");

			for (GPXWaypoint waypoint : mTrack.getGpxItems()) {
				xml.startTag(GPX_NAMESPACE, "wpt");
				xml.attribute(null, "lat", Double.toString(waypoint.getLatitude()));
				xml.attribute(null, "lon", Double.toString(waypoint.getLongitude()));
				if (waypoint.hasAltitude()) {
					text(xml, "ele", Integer.toString(waypoint.getAltitude()));
				}
				text(xml, "name", waypoint.getTitle());
				if (waypoint instanceof GPXImage) {
					xml.startTag(GPX_NAMESPACE, "link");
					xml.attribute(null, "href", imagePathPrefix + new File(waypoint.getId().replace("file://", "")).getName());
					xml.endTag(GPX_NAMESPACE, "link");
				}
				xml.endTag(GPX_NAMESPACE, "wpt");
			}

			xml.startTag(GPX_NAMESPACE, "trk");
			text(xml, "name", mTrack.getTitle());
			xml.startTag(GPX_NAMESPACE, "trkseg");
			if (mTrack.getGeometry() != null) {
				// The geometry holds space-separated "lon,lat,alt,timeMs" points; trimming avoids
				// an empty first or last entry.
				for (String point : mTrack.getGeometry().trim().split(" ")) {
					String[] values = point.split(",");
					// Entries without both coordinates are skipped.
					if (values.length < 2) {
						continue;
					}
					xml.startTag(GPX_NAMESPACE, "trkpt");
					// The geometry stores longitude first, so the two values are swapped into the
					// lat and lon attributes.
					xml.attribute(null, "lat", values[1]);
					xml.attribute(null, "lon", values[0]);
					// Integer.MAX_VALUE marks a point without altitude and a time of 0 a point
					// without time; in both cases the element is left out.
					if (values.length > 2 && Double.parseDouble(values[2]) != Integer.MAX_VALUE) {
						text(xml, "ele", values[2]);
					}
					if (values.length > 3 && Long.parseLong(values[3]) > 0) {
						text(xml, "time", timeFormat.format(new Date(Long.parseLong(values[3]))));
					}
					xml.endTag(GPX_NAMESPACE, "trkpt");
				}
			}
			xml.endTag(GPX_NAMESPACE, "trkseg");
			xml.endTag(GPX_NAMESPACE, "trk");
			xml.endTag(GPX_NAMESPACE, "gpx");
			xml.endDocument();
		} finally {
			// The file is closed even when writing fails.
			writer.close();
		}
	}

	/**
	 * Null text becomes an empty element, so the tag is still written.
	 */
	private static void text(XmlSerializer xml, String tag, String text) throws IOException {
		xml.startTag(GPX_NAMESPACE, tag);
		xml.text(text != null ? text : "");
		xml.endTag(GPX_NAMESPACE, tag);
	}
}
