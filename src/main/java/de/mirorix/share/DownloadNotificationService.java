/*
 * Start commands fill a map of download ids to message resources, and the receiver, registered in
 * onCreate and unregistered in onDestroy, drains it as completion broadcasts arrive. Only ids
 * found in the map get a notification, and the service stops itself once no download is left
 * waiting.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Waits for a download of the DownloadManager (extra "ENQUEUE", its id) and, once it has
 * completed, posts a notification with the message "MESSAGE_ID" that opens the file.
 */
public class DownloadNotificationService extends Service {
	private final Map<Long, Integer> mMessages = new HashMap<Long, Integer>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// remove, not get, so a download is announced at most once, even if its broadcast
			// comes again.
			Integer messageId = mMessages.remove(id);
			if (messageId != null) {
				notifyDownloaded(id, messageId);
			}
			// Checked after every broadcast, so the completion of an unregistered download also
			// stops the service when nothing waits.
			if (mMessages.isEmpty()) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("ENQUEUE")) {
			// A second start with the same id replaces the earlier message; without MESSAGE_ID the
			// default message is used.
			mMessages.put(intent.getLongExtra("ENQUEUE", -1), intent.getIntExtra("MESSAGE_ID", R.string.Datei_heruntergeladen));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void notifyDownloaded(long id, int messageId) {
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri file = manager.getUriForDownloadedFile(id);
		// Without a file URI the notification opens the system's downloads list instead.
		Intent open = file != null
				? new Intent(Intent.ACTION_VIEW).setDataAndType(file, manager.getMimeTypeForDownloadedFile(id))
				: new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The download id, cast to int, serves as both the notification id and the pending
		// intent's request code, so each download keeps its own notification and tap target.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(messageId))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, (int) id, open, 0));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, builder.build());
	}
}
