package de.mirorix.saveoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Downloads audio and video guide files into the app's media folder
 * ({@link MyApplication#getAlpRegioCacheDirectory()}), each under its URL-encoded name with "%20"
 * for a space, as the details screen looks them up. The first parameter is the kind of media
 * ("audio"), the others are the file names.
 * <p>
 * The additional media of the app (allMedia) keep their position in {@code Setting.dialogs()}:
 * the number of files saved so far. Paused, they stop after the current piece, and a
 * notification opens MainActivity with "DownloadPaused" to continue where they stopped.
 */
public class DownloadFileTask extends AsynchronousTask<String, Long, Integer> {

	public static final String EXTRA_DOWNLOAD_PAUSED = "DownloadPaused";

	private static final int RESULT_DONE = 0;
	private static final int RESULT_STOPPED = -1;
	private static final int BUFFER_SIZE = 8192;

	private final Activity mActivity;
	private final boolean mAllMedia;
	private volatile boolean mPaused;
	private DownloadProgressDialog mProgressDialog;

	/**
	 * allMedia: the app's additional media, which keep their position and can be paused and
	 * continued later; otherwise one file that the user asked for, which can only be cancelled.
	 */
	public DownloadFileTask(Activity activity, boolean allMedia) {
		mActivity = activity;
		mAllMedia = allMedia;
	}

	/** Stops after the current piece; the additional media continue later from their position. */
	public void pause() {
		mPaused = true;
	}

	/** The name a file is stored and looked up under: "Tour 1.mp3" gives "Tour%201.mp3". */
	private static String getEncodedFilename(String filename) {
		try {
			return URLEncoder.encode(filename, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return filename;
		}
	}

	@Override
	protected void onPreExecute() {
		if (mAllMedia) {
			getNotificationManager().cancel(getNotificationId());
		}
		mProgressDialog = new DownloadProgressDialog(mActivity, mActivity.getString(R.string.Datei_wird_heruntergeladen___), false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mActivity.getString(mAllMedia ? R.string.Spaeter : R.string.Abbrechen),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mAllMedia) {
							pause();
						} else {
							cancel(false);
						}
					}
				});
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		File directory = MyApplication.getAlpRegioCacheDirectory();
		if (directory == null) {
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}
		if (AppProperties.getOfflineSettings().isInOfflineMode()) {
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}
		String kind = params[0];
		int position = mAllMedia ? Setting.dialogs().getDownloadPosition() : 0;
		for (int i = 1 + position; i < params.length; i++) {
			if (mPaused || isCancelled()) {
				return RESULT_STOPPED;
			}
			int result = download(kind, params[i], directory);
			if (result != RESULT_DONE) {
				return result;
			}
			if (mAllMedia) {
				Setting.dialogs().setDownloadPosition(i);
			}
		}
		if (mAllMedia) {
			// everything is there: no more offers to download, until the media are deleted
			Setting.dialogs().clearDownloadPosition();
			Setting.dialogs().setShowDownloadAdditionalMediaDialog(false);
		}
		return RESULT_DONE;
	}

	/**
	 * Loads one file into a ".part" file first, so that a stopped download leaves no broken media
	 * file behind.
	 */
	private int download(String kind, String filename, File directory) {
		String encodedName = getEncodedFilename(filename);
		File target = new File(directory, encodedName);
		File part = new File(directory, encodedName + ".part");
		String url = MyApplication.getApiHostUrl() + "media/" + kind + "/" + encodedName;
		Log.d(getClass(), "download " + url);
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpResponse response = MyApplication.getHttpClient().execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
				return R.string.Download_fehlgeschlagen_;
			}
			long length = entity.getContentLength();
			if (length > directory.getUsableSpace()) {
				entity.getContent().close();
				return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
			}
			mProgressDialog.setBytesToLoad(length);
			in = entity.getContent();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[BUFFER_SIZE];
			long loaded = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (mPaused || isCancelled()) {
					return RESULT_STOPPED;
				}
				out.write(buffer, 0, read);
				loaded += read;
				publishProgress(loaded);
			}
			out.close();
			out = null;
			target.delete();
			return part.renameTo(target) ? RESULT_DONE : R.string.Download_fehlgeschlagen_;
		} catch (IOException e) {
			e.printStackTrace();
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		} finally {
			close(in);
			close(out);
			part.delete();
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		mProgressDialog.setLoadedBytes(values[0], 1);
	}

	@Override
	protected void onPostExecute(Integer result) {
		dismissProgress();
		if (result == RESULT_DONE) {
			Toast.makeText(mActivity, R.string.Download_erfolgreich_, Toast.LENGTH_LONG).show();
		} else if (result == RESULT_STOPPED) {
			if (mAllMedia) {
				notifyPaused();
			}
		} else if (!mActivity.isFinishing()) {
			new AlertDialog.Builder(mActivity).setTitle(R.string.Hinweis).setMessage(result).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgress();
	}

	private void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** Tapping the notification continues the download in MainActivity. */
	private void notifyPaused() {
		Context context = mActivity.getApplicationContext();
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(EXTRA_DOWNLOAD_PAUSED, true);
		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setAutoCancel(true)
				.setContentTitle(context.getString(R.string.download_audio_title))
				.setContentText(context.getString(R.string.download_audio_continue_msg))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		getNotificationManager().notify(getNotificationId(), notification);
	}

	/** The same id as MainActivity's offer, which this notification replaces. */
	private int getNotificationId() {
		return AppProperties.getMediaFiles().length;
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
