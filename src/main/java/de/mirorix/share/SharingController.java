package de.mirorix.share;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

/**
 * Shares an object's web link, with its title and a short description, through the apps that
 * take text.
 */
public class SharingController {
	private final Activity mActivity;

	public SharingController(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @param typeAndId
	 *            "<type>/<id>", as the details page's sharing link carries it
	 */
	public void share(String typeAndId) {
		String id = typeAndId.substring(typeAndId.indexOf('/') + 1);
		OAApiV1 api = OAApiV1.instance(mActivity);

		TourOrPoi object;
		String text;
		try {
			// the details page that offers sharing has cached the object
			DetailedTourOrPoi detailed = api.receiveDetailedGsonFromInternalStorage(id);
			object = detailed;
			text = detailed.getTitle() + "\n" + detailed.getShareableDescription() + "\n";
		}
		catch (Exception e) {
			Log.e(getClass(), "not cached: " + id);
			object = new TourOrPoi();
			object.setId(id);
			text = "";
		}
		String link = api.getLinkForTourOrPoi(object);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (object.getTitle() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, object.getTitle());
		}
		intent.putExtra(Intent.EXTRA_TEXT, text + link);
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.Mit_Freunden_teilen)));
	}
}
