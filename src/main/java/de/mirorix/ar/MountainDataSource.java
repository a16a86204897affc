package de.mirorix.ar;

import android.content.Context;
import android.location.Location;

import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The peaks around the position, from the bundled peak list of the region (asset ar/peaks.txt, one
 * peak a line: name;latitude;longitude;altitude). Peaks farther than the AR range's upper limit
 * are left out.
 */
public class MountainDataSource extends CacheDataSource {

	private static final String PEAKS_ASSET = "ar/peaks.txt";

	public MountainDataSource(Context context) {
		super(context);
	}

	@Override
	protected List<ARMarker> loadMarkers(Location location) {
		List<ARMarker> markers = new ArrayList<ARMarker>();
		float maxDistance = AugmentedReality.getARRangeLimits()[1];
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(PEAKS_ASSET),
					"UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(";");
					if (fields.length < 4) {
						continue;
					}
					ARMarker peak = new ARMarker(fields[0].trim(), Double.parseDouble(fields[1]),
							Double.parseDouble(fields[2]), Double.parseDouble(fields[3]));
					peak.calcRelativePosition(location);
					if (peak.getDistance() <= maxDistance) {
						markers.add(peak);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(getClass(), "peak list not readable: " + e.getMessage());
		}
		return markers;
	}
}
