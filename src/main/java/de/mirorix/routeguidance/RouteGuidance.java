/*
 * Starts route guidance for a tour by opening RouteGuidanceActivity with the tour's guidance input
 * and title. A tour not yet saved offline first gets a dialog that offers saving. Choosing later
 * starts guidance at once. Saving starts it once saving ends, whether it finished, failed or was
 * canceled. So every path ends in guidance.
 */
package de.mirorix.routeguidance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;

public class RouteGuidance {

	public static void start(final Activity activity, final DetailedTourOrPoi tour) {

		if(tour.isSavedOffline()){
			startGuidance(activity, tour);

		}else{
			showOfflineSavingHint(activity, tour);
		}
	}

	private static void startGuidance(Activity activity, DetailedTourOrPoi tour) {
		Intent routeGuidance = new Intent(activity, RouteGuidanceActivity.class);
		// The guidance data and the title travel as extras under the keys "guidanceinput" and
		// "headerText".
		routeGuidance.putExtra("guidanceinput", GuidanceInput.createBundle(tour));
		routeGuidance.putExtra("headerText", tour.getTitle());
		activity.startActivity(routeGuidance);
	}

	private static void showOfflineSavingHint(final Activity activity, final DetailedTourOrPoi tour) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog cannot be canceled, so the user has to pick one of its two buttons.
		builder.setTitle(R.string.Hinweis)
		       .setMessage(R.string.Save_Offline_Hint)
		       .setCancelable(false)
		       .setPositiveButton(R.string.Offline_speichern, new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {

				       saveOffline(activity,tour);
			       }
		       })
		       .setNegativeButton(activity.getString(R.string.Spaeter), new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {
				       dialog.dismiss();
				       startGuidance(activity, tour);
			       }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private static void saveOffline(final Activity activity, final DetailedTourOrPoi tour) {
		// The activity must implement IOfflineSaver, or this cast throws ClassCastException.
		IOfflineSaver savingActivity = (IOfflineSaver) activity;
		savingActivity.startOfflineSaving(new ISaveOfflineListener() {
			@Override
			public void onSavingFinished() {
				startGuidance(activity, tour);
			}

			@Override
			public void onSavingFailed(int stringID) {
				// The failure message id is ignored, and guidance starts without the offline data.
				startGuidance(activity, tour);
			}

			@Override
			public void onSavingCanceled() {
				startGuidance(activity, tour);
			}
		});
	}
}
