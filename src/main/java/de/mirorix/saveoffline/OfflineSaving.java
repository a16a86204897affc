package de.mirorix.saveoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoiType;

/**
 * Asks before saving objects offline, as the map areas may need much storage; on yes the activity,
 * an IOfflineSaver, starts saving.
 */
public class OfflineSaving {

	/**
	 * The type names the objects in the question ("Touren werden ..."); null stands for mixed
	 * contents.
	 */
	public static void start(final Activity activity, String type) {
		String question = activity.getString(getObjectsCaption(type)) + " "
				+ activity.getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
		new AlertDialog.Builder(activity).setTitle(R.string.Offline_speichern).setMessage(question)
				.setPositiveButton(R.string.Offline_speichern, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((IOfflineSaver) activity).startOfflineSaving();
					}
				}).setNegativeButton(R.string.Abbrechen, null).create().show();
	}

	private static int getObjectsCaption(String type) {
		if (type == null) {
			return R.string.Inhalte;
		} else if (DetailedTourOrPoiType.isTour(type)) {
			return R.string.Touren;
		} else if (DetailedTourOrPoiType.skiresort.matches(type)) {
			return R.string.Skigebiete;
		}
		return R.string.POIs;
	}
}
