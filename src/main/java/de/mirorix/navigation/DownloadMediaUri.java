/*
 * Resets the stored download position and asks the user on the UI thread whether to download the
 * audio files and the configured media files. It returns null, so the navigation itself starts no
 * activity. The dialog's buttons start the download and record whether the dialog should be shown
 * again.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.saveoffline.DownloadFileTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DownloadMediaUri extends NavigationUri {

	public DownloadMediaUri() {
		super("menu://downloadAdditionalMedia");
	}

	@Override
	public Intent createIntent(final Activity activity, String headerText, String uri) {
		Setting.dialogs().clearDownloadPosition();
		String[] mediaFiles = AppProperties.getMediaFiles();

		// One slot more than there are media files: slot 0 holds the "audio" marker and slots 1
		// onward hold the decoded names. Two media files give a length of 3.
		final String[] downloadLinks = new String[mediaFiles.length + 1];
		downloadLinks[0] = "audio";

		try {
			// URL-kodierte Dateinamen dekodieren
			for (int i = 1; i < downloadLinks.length; i++) {
				downloadLinks[i] = URLDecoder.decode(mediaFiles[i - 1], "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The dialog is posted to the UI thread, so it appears correctly whatever thread calls
		// createIntent.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showDownloadFilesDialog(activity, downloadLinks);
			}
		});
		return null;
	}

	private void showDownloadFilesDialog(final Activity activity, final String[] downloadLinks) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog cannot be cancelled, so one of the three buttons must be chosen. "Yes"
		// downloads and sets the flag to true, "No" sets it to false, and "Later" sets it to true
		// without downloading.
		builder.setMessage(R.string.download_audio_start_msg).setCancelable(false)
			.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					DownloadFileTask task = new DownloadFileTask(activity, true);
					task.execute(downloadLinks);
					dialog.dismiss();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
				}
			}).setNeutralButton(R.string.Nein, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(false);
				}
			}).setNegativeButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
				}
			});
		AlertDialog downloadFilesDialog = builder.create();
		downloadFilesDialog.show();
	}

}
