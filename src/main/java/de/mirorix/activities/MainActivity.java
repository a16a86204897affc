/*
 * Runs the app's start screen. On first creation it shows one-time prompts (map tile hint, intro,
 * GPS off), logs into the community, checks for updates and starts a background refresh of cached
 * trees and dynamic menus. The refresh runs fully at most once per 12 hours; otherwise it
 * refreshes only the top tips, and only when configured to. Extra media downloads are offered
 * through a notification right after install, or through a dialog on later starts. Both paths
 * build the same link array and hand it to DownloadFileTask, kept in a field so onStop can pause
 * it.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutSettings;
import de.mirorix.application.NavigationLayout;
import de.mirorix.application.Setting;
import de.mirorix.community.CommunityAccess;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.location.LocationManagement;
import de.mirorix.navigation.InfoUri;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.TileDatabaseConnection;
import de.mirorix.utils.Log;
import de.mirorix.utils.UpdateChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MainActivity extends AbstractNavigationActivity implements View.OnClickListener {

	private Resources mResources;
	/**
	 * mApi serves the region tree, dynamic menus and region updates; mApiV2 serves the category
	 * trees. Both are fetched once in onCreate and shared with UpdateTask.
	 */
	private OAApiV1 mApi;
	private OAApiV2 mApiV2;

	private View mLogoFooter;

	private ImageView mBtnInfo;
	private LinearLayout mBtnInfoLayout;

	private MenuLayoutSettings mLayoutSettings;

	/**
	 * Last download started from this screen; replaced on each new start and paused in onStop.
	 */
	private DownloadFileTask downloadFileTask;

	/**
	 * Last download prompt created. It is checked so a second prompt never stacks on a visible
	 * one, and in onDestroy to remember an unanswered prompt.
	 */
	private AlertDialog downloadFilesDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Dont show the default title and icon.
		super.onCreate(savedInstanceState);
		hideActionBar();
		Log.init(this);

		setContentView(R.layout.main);

		mApiV2 = OAApiV2.instance(this);
		mApi = OAApiV1.instance(this);

		// The region tree is requested here, before the UI is built, whenever the region filter is
		// configured.
		if (AppProperties.includeRegionFilter()) {
			mApi.preLoadRegionTree();
		}
		mResources = getResources();

		// get Views
		mLogoFooter = findViewById(R.id.mainactivity_footer);
		mBtnInfo = (ImageView) findViewById(R.id.mainactivity_btn_info);
		mBtnInfoLayout = (LinearLayout) findViewById(R.id.mainactivity_btn_info_layout);

		mLayoutSettings = AppProperties.getMenuLayoutSettings();

		// The listener is only registered when the info button is enabled, so taps do nothing
		// otherwise even if the layout is visible.
		if (mLayoutSettings.showInfoButton()) {
			mBtnInfoLayout.setOnClickListener(this);
		}

		// initializes Views.
		initializeUI(mResources.getConfiguration());

		// Dialogs sowie Update-Checks sollen nur bei erst Anzeige der
		// Activity durchgeführt werden und nicht nach Wechsen von quer <->
		// hochkant
		if (savedInstanceState == null) {
			// The first-start value is read before it is cleared, so the checks below still see
			// the original state.
			boolean isVirgin = Setting.app().isVirgin();
			if (isVirgin) {
				// After installation: don't show messages...
				Setting.app().setIsVirgin(false);
			}

			showReloadMapTilesRecommendation(isVirgin);

			checkForAdditionalMedia(isVirgin);

			// Einstiegs-Message
			if (AppProperties.hasIntroMessage() && Setting.dialogs().showAppIntroDialog()) {
				showIntroDialog();
			}

			// Im Falls, dass der GPS-Provider deaktiviert ist:
			if (!LocationManagement.instance().isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			}

			// Log In into Community
			CommunityAccess.login(this);

			// Update
			UpdateChecker updateChecker = new UpdateChecker(this);
			updateChecker.execute();

			long lastUpdateTime = Setting.app().getLastUpdateTime();
			long currentTime = System.currentTimeMillis();
			// Mindestens 12 h verstreichen lassen, bis wieder ein Update
			// stattfindet

			if (43200000 + lastUpdateTime < currentTime) {
				new UpdateTask().runOnThreadPool(new Boolean[] { false });
				Setting.app().setLastUpdateTime(currentTime);
			}

			else if (AppProperties.callDelegateAfterAsynchronousUpdates()) {
				new UpdateTask().runOnThreadPool(new Boolean[] { true });
			}
		}
	}

	private void showReloadMapTilesRecommendation(boolean isVirgin) {
		if (AppProperties.getOfflineSettings().offlineSavingEnabled()
				&& Setting.dialogs().showReloadMapTilesRecommendation()) {
			// On first start the hint is switched off for good. Later it appears only while the
			// flag is set and the tile database reports an obsolete version.
			if (isVirgin) {
				Setting.dialogs().setShowReloadMapTilesRecommendation(false);
			} else if (TileDatabaseConnection.instance().hasObsoleteDatabaseVersion()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so the flag is only cleared by pressing OK; a dismissal by back
				// press cannot happen.
				builder.setTitle(R.string.Hinweis).setCancelable(false)
						.setMessage(R.string.Um_Verbesserungen_beim_Laden_gespeicherter_Karteninhalte_nutzen_zu_koennen_)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								Setting.dialogs().setShowReloadMapTilesRecommendation(false);
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Wird nur angezeigt, wenn der GPS-Provider deaktiviert ist und wird aufgerufen, wenn nein auf den Rückgabewert von
	 * isGpsProviderEnabled()
	 * */
	private void showGPSDisabledDialog() {
		// Offers to open the system location settings; cancelling shows a short toast that GPS
		// stays off. The dialog cannot be dismissed without choosing a button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.gps_disabled_msg).setCancelable(false)
				.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(gpsSettings);
					}
				});

		builder.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Toast.makeText(MainActivity.this, R.string.gps_notactivated_msg, Toast.LENGTH_SHORT).show();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * First start posts a notification instead of a dialog. Its intent carries the raw media URLs
	 * under "DownloadUrls", and tapping it reopens this activity, so the URLs arrive either in
	 * onNewIntent or in the launch intent handled at the bottom of the else branch.
	 */
	private void checkForAdditionalMedia(boolean isVirgin) {

		try {
			// After installation:
			if (isVirgin) {

				if (!AppProperties.hasMediaFiles()) {
					// Throwing jumps to the catch at the end, so without configured media no
					// notification is posted.
					throw new Resources.NotFoundException("Array was found but is broken or empty");
				}
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("DownloadUrls", AppProperties.getMediaFiles());

				int titleResId;

				// Title choice: both guides give the media title, audio only gives the audio
				// title, and every other case, including neither guide, gives the video title.
				if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
					titleResId = R.string.Zusaetzliche_Medieninhalte;
				} else if (AppProperties.includeAudioGuide()) {
					titleResId = R.string.Zusaetzliche_Audioinhalte;
				} else {
					titleResId = R.string.Zusaetzliche_Videoinhalte;
				}

				Notification notification = new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.icon)
						.setDefaults(Notification.DEFAULT_ALL)
						.setAutoCancel(true)
						.setContentTitle(getString(titleResId))
						.setContentText(getString(R.string.download_now_msg))
						.setContentIntent(
								PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
						.build();

				// The notification ID equals the number of media files, e.g. 3 files give ID 3.
				int notificationID = AppProperties.getMediaFiles().length;
				notificationManager.notify(notificationID, notification);

			}
			else {

				// Later starts prompt only when media is configured, external storage is mounted
				// and the user has not declined further prompts.
				if (AppProperties.hasMediaFiles()
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& Setting.dialogs().showDownloadAdditionalMediaDialog()) {

					String[] additionalMedia = AppProperties.getMediaFiles();
					// Slot 0 holds "audio" and each following slot holds one URL-decoded link, so
					// 2 media files give an array of length 3.
					String[] downloadLinks = new String[additionalMedia.length + 1];
					downloadLinks[0] = "audio";
					try {
						for (int i = 1; i < downloadLinks.length; i++) {
							downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					showDownloadFilesDialog(downloadLinks);
				}
				// If URLs attached to intent
				else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
					onNewIntent(getIntent());
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected NavigationLayout getNavigationLayout() {
		return mLayoutSettings.getMainScreenLayout();
	}

	@Override
	public NavigationItem getNavigationMenu() {
		return AppProperties.getNavigationMenu();
	}

	@Override
	protected void initializeUI(Configuration configuration) {
		super.initializeUI(configuration);
		// The black info background is applied in any orientation.
		if (mLayoutSettings.useBlackInfoButton()) {
			mBtnInfo.setBackgroundResource(R.drawable.btn_info_black);
		}
		// Landscape hides the info button and footer. Portrait shows each only when enabled. Other
		// orientation values leave visibility unchanged.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mBtnInfoLayout.setVisibility(View.GONE);
			mLogoFooter.setVisibility(View.GONE);
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mLayoutSettings.showInfoButton()) {
				mBtnInfoLayout.setVisibility(View.VISIBLE);
			}
			if (getNavigationLayout().showOutdooractiveFooter()) {
				mLogoFooter.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the screen reloads the tour and POI trees from cache, picking up what
		// UpdateTask stored in the background.
		if (mApiV2 != null) {
			mApiV2.reloadTreeFromCache(this, TreeType.TOUR);
			mApiV2.reloadTreeFromCache(this, TreeType.POI);
		}
	}

	@Override
	public void onDestroy() {
		// A prompt still showing at destroy time was never answered, so the download is marked for
		// later.
		if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
			Setting.dialogs().setDownloadLater(true);
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// A running download is paused whenever the screen leaves view.
		if (downloadFileTask != null) {
			downloadFileTask.pause();
		}
		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Two cases: URLs from the notification lead to the prompt, while a "DownloadPaused" extra
		// resumes at once with the configured media list and no prompt.
		String[] links = intent.getStringArrayExtra("DownloadUrls");

		if (links != null) {
			String[] downloadLinks = new String[links.length + 1];
			downloadLinks[0] = "audio";
			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(links[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			showDownloadFilesDialog(downloadLinks);
			// The extra is stripped from getIntent() so the launch-intent check in
			// checkForAdditionalMedia does not prompt again for the same URLs.
			getIntent().removeExtra("DownloadUrls");
		} else if (intent.hasExtra("DownloadPaused")) {
			String[] additionalMedia = AppProperties.getMediaFiles();
			String[] downloadLinks = new String[additionalMedia.length + 1];
			downloadLinks[0] = "audio";
			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			downloadFileTask = new DownloadFileTask(this, true);
			downloadFileTask.execute(downloadLinks);
		}
	}

	private void showDownloadFilesDialog(final String[] downloadLinks) {
		if (downloadFilesDialog == null || !downloadFilesDialog.isShowing()) {
			// The message depends on whether an earlier download was paused.
			int messageResId = Setting.dialogs().downloadPaused() ? R.string.download_audio_continue_msg
					: R.string.download_audio_start_msg;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(messageResId).setCancelable(false).setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					// Yes starts the download and keeps future prompts on, No turns prompts off,
					// and Later keeps them on and shows a hint.
					downloadFileTask = new DownloadFileTask(MainActivity.this, true);
					downloadFileTask.execute(downloadLinks);
					dialog.dismiss();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
				}
			}).setNeutralButton(R.string.Nein, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					dialog.dismiss();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(false);
				}
			}).setNegativeButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG).show();
					Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
				}
			});
			downloadFilesDialog = builder.create();
			downloadFilesDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the info layout is wired to this listener; it opens the info screen titled with the
		// "Mehr" string.
		if (v == mBtnInfoLayout) {
			InfoUri uri = new InfoUri();
			startActivity(uri.createIntent(this, getString(R.string.Mehr), ""));
		}
	}

	private void showIntroDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_start_message).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setNeutralButton(R.string.Dialog_nie_mehr_zeigen, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.dismiss();
						Setting.dialogs().setShowAppIntroDialog(false);
					}
				});
		AlertDialog introDialog = builder.create();
		introDialog.show();
	}

	/**
	 * The Boolean parameter selects the scope: true refreshes only top tips, false also refreshes
	 * dynamic menus, the POI, tour and ski resort trees, and the region tree.
	 */
	private class UpdateTask extends AsynchronousTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// Top tips are always refreshed first. Each tree is reloaded from cache only when its
			// update reports success and the window has focus.
			if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOPTIP) && hasWindowFocus()) {
				mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOPTIP);
			}

			boolean updateTopTippsOnly = params[0];

			if (!updateTopTippsOnly) {

				// update dynamic contents
				for (NavigationItem item : AppProperties.getNavigationMenu().getAllNavigationItemsStartingWithUri(
						"menu://dynamicMenu/")) {
					mApi.updateAndSaveDynamicMenu(item.getUri().replace("menu://dynamicMenu/", ""));
				}

				// reload poi/tour/skiresort trees
				if (mApiV2.updateCatTree(MainActivity.this, TreeType.POI) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.POI);
				}
				if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOUR) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOUR);
				}
				if (mApiV2.updateCatTree(MainActivity.this, TreeType.SKIRESORT) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.SKIRESORT);
				}

				// reload RegionTree
				if (AppProperties.includeRegionFilter() || AppProperties.includeWhatWhereFilter()) {
					// Runs when either the region or the what-where filter is configured; the
					// update result is only logged.
					Log.d(getClass(), "updateAndSaveRegionTree " + mApi.updateAndSaveRegionTree());
				}
			}
			return null;
		}

		/**
		 * Empty because the task publishes no progress.
		 */
		@Override
		protected void onProgressUpdate(Void... update) {
		}
	}
}
