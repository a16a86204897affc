package de.mirorix.tracking;

import android.content.Context;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXTrack;

import java.io.File;

/**
 * Where a track is stored: "<tracks directory>/<file name>.gpx" and the folder
 * "<tracks directory>/<file name>.tour" with the track's data ("tour") and its photos.
 */
public class GPXUtils {

	public static File getTrackDirectory(GPXTrack track) {
		return new File(MyApplication.getTracksDirectory(), track.generateFilename().concat(".tour"));
	}

	/** Creates the tracks directory and the track's folder, if missing. */
	public static File prepareGPXTrackDirectory(Context context, GPXTrack track) {
		File trackDir = getTrackDirectory(track);
		if (!trackDir.exists()) {
			trackDir.mkdirs();
		}
		return trackDir;
	}
}
