/*
 * Robolectric tests drive MainActivity through its start on an emulated phone with mounted
 * external storage and a connected Wi-Fi network, talking to a local API server shared by the
 * whole class. Each test builds the activity with setup() and finds the AlertDialogs it showed by
 * title or message text. It then clicks their buttons and checks the resulting Setting values,
 * toasts, notifications and started intents. Work done in background tasks is awaited by idling
 * the main looper in a polling loop until a condition holds. Before each test the static "unique"
 * fields of three singletons are cleared, so every test gets fresh instances bound to its own
 * application context.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.location.LocationManagement;
import de.mirorix.saveoffline.DownloadFileTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: its dialogs, the update check, the background update and the additional media download. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	/**
	 * As a ClassRule the server is set up once before the first test and torn down after the last,
	 * so every test talks to the same instance.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	@Before
	public void phone() throws Exception {
		// Code that checks the external storage state sees it available, so downloads and file
		// listings are not refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network lets the network checks at start pass, including any that
		// allow downloads only over Wi-Fi.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the singletons keep the context of the test that made them
		for (Class<?> singleton : new Class<?>[] { LocationManagement.class, OAApiV1.class, OAApiV2.class }) {
			// getDeclaredField throws NoSuchFieldException if a class lacks this field, which
			// fails the setup of every test; set(null, null) passes no receiver because the field
			// is static.
			Field unique = singleton.getDeclaredField("unique");
			unique.setAccessible(true);
			unique.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, while background tasks work. */
	private static boolean await(Condition condition) throws InterruptedException {
		// Gives up after 1200 rounds of at least 25 ms each, so about 30 seconds plus idle time,
		// and then returns false.
		for (int i = 0; i < 1200; i++) {
			// Idling before the check delivers results that background tasks posted to the main
			// thread since the last round.
			ShadowLooper.shadowMainLooper().idle();
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(25);
		}
		return false;
	}

	/**
	 * Declared boolean only so it fits after "||" in an assertion: await(...) || fail(...)
	 * evaluates it just when await returned false, and it then throws with its message.
	 */
	private static boolean fail(String message) {
		throw new AssertionError(message);
	}

	private interface Condition {
		boolean holds();
	}

	private static String message(AlertDialog dialog) {
		// Dialogs with only a title or a list of items have no message, so null is passed on
		// instead of being turned into a string.
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** The dialog shown last whose title or message is the given text. */
	private static AlertDialog dialog(String text) {
		List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
		// Searching from the end makes the latest match win when several starts in one test showed
		// the same dialog.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog) {
				AlertDialog dialog = (AlertDialog) shown.get(i);
				// The title is checked for null first because a dialog without a title would
				// otherwise throw on toString.
				if (text.equals(message(dialog)) || (shadowOf(dialog).getTitle() != null && text.equals(shadowOf(dialog).getTitle().toString()))) {
					return dialog;
				}
			}
		}
		// Callers pass the result straight to click, so a dialog that never appeared fails the
		// test with a NullPointerException.
		return null;
	}

	/** A dialog button's listener runs from the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the listener posted, so the assertions that follow see its effects.
		ShadowLooper.idleMainLooper();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	@Test
	public void firstStartShowsTheIntroAndTheUpdateAndOffersTheMediaByNotification() throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, which
		// is when the start dialogs appear.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The setup alone already clears the first-start flag.
		assertFalse(Setting.app().isVirgin());

		// The intro's neutral button closes it for good.
		click(dialog(text(R.string.app_start_message)), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(Setting.dialogs().showAppIntroDialog());

		// the server's version 2 is newer than the installed 1
		assertTrue(await(new Condition() {
			public boolean holds() {
				return dialog("Update verfügbar") != null;
			}
		}));
		// Declining the update turns further update checks off.
		click(dialog("Update verfügbar"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Setting.app().updateCheckAllowed());

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 carries the media offer; its content intent holds the download URLs,
		// here two.
		Notification offer = shadowOf(notifications).getNotification(2);
		assertEquals("Zusätzliche Medieninhalte", shadowOf(offer).getContentTitle().toString());
		Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
		assertEquals(2, tap.getStringArrayExtra("DownloadUrls").length);
		// no other dialog on the first start
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void laterStartsAskForTheMediaAndTheTileDatabaseAndReportGpsOff() throws Exception {
		// Preset as after an earlier start, so neither the intro nor the update dialog appears.
		Setting.app().setIsVirgin(false);
		Setting.dialogs().setShowAppIntroDialog(false);
		Setting.app().setUpdateCheckAllowed(false);
		// an offline map database of the first version
		File maps = RuntimeEnvironment.getApplication().getDir("maps", Context.MODE_PRIVATE);
		// The tile database at version 1 in the manual directory is what this test expects to
		// bring up the map tile recommendation handled below.
		SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(new File(maps, "offline_tiles.sqlite"), null);
		tiles.setVersion(1);
		tiles.close();
		Setting.offline().setManualDirectory(maps.getPath());
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		Robolectric.buildActivity(MainActivity.class).setup();
		// Declining the GPS dialog only reports by toast that GPS stays off.
		click(dialog(text(R.string.gps_disabled_msg)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(text(R.string.gps_notactivated_msg), ShadowToast.getTextOfLatestToast());

		click(dialog(text(R.string.Um_Verbesserungen_beim_Laden_gespeicherter_Karteninhalte_nutzen_zu_koennen_)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(Setting.dialogs().showReloadMapTilesRecommendation());

		// "No" postpones the offer: a hint toast, and the flag stays set so the next start asks
		// again.
		click(dialog(text(R.string.download_audio_start_msg)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(text(R.string.download_next_chance_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(Setting.dialogs().showDownloadAdditionalMediaDialog());
		// Three dialogs: GPS, tile recommendation and media offer.
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());

		// GPS on, the recommendation done: only the media dialog; "no" ends it
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// One more dialog than before: only the media offer.
		assertEquals(4, ShadowAlertDialog.getShownDialogs().size());
		// The neutral button turns the offer off, so the third start adds no dialog and the count
		// stays 4.
		click(dialog(text(R.string.download_audio_start_msg)), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(Setting.dialogs().showDownloadAdditionalMediaDialog());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(4, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void gpsSettingsButtonOpensTheLocationSettings() throws Exception {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(dialog(text(R.string.gps_disabled_msg)), DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the system location settings, which Robolectric records
		// instead of opening.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void startUpdatesTheContentInTheBackgroundOnceIn12Hours() throws Exception {
		final File files = RuntimeEnvironment.getApplication().getFilesDir();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The start stores the time of its background update before that update has finished.
		final long updated = Setting.app().getLastUpdateTime();
		assertTrue(updated > 0);
		final String language = AppProperties.getApiSettings().getLanguage();
		final int regionTree = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.region_tree);
		// The update writes the top content menus for the API language and the region tree whose
		// id comes from the resources; on timeout the message lists the files present.
		assertTrue(await(new Condition() {
			public boolean holds() {
				return new File(files, "dynamicmenus-topcontent-" + language).exists() && new File(files, "regiontree-de-" + regionTree).exists();
			}
		}) || fail(java.util.Arrays.toString(files.list())));

		// within 12 hours the start leaves the stored time alone
		Robolectric.buildActivity(MainActivity.class).setup();
		// A second start right after keeps the stored time, so no second update ran.
		assertEquals(updated, Setting.app().getLastUpdateTime());
	}

	@Test
	public void mediaDownloadStartsPausesAndContinues() throws Exception {
		Setting.app().setIsVirgin(false);
		Setting.dialogs().setShowAppIntroDialog(false);
		Setting.app().setUpdateCheckAllowed(false);
		// Downloaded media land in the app's cache directory under their file names.
		final File first = new File(MyApplication.getAlpRegioCacheDirectory(), "lauschtour_oberschoenenfeld.mp3");
		final File second = new File(MyApplication.getAlpRegioCacheDirectory(), "lauschtour_noerdlingen.mp3");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// the start's offer: "yes" loads them all
		click(dialog(text(R.string.download_audio_start_msg)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(await(new Condition() {
			public boolean holds() {
				return text(R.string.Download_erfolgreich_).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertTrue(first.length() > 0 && second.length() > 0);
		assertFalse(Setting.dialogs().showDownloadAdditionalMediaDialog());
		// Both files are removed so the paused and resumed run below can be checked file by file.
		assertTrue(first.delete() && second.delete());

		// paused before it starts: nothing is saved, a notification offers to continue
		DownloadFileTask paused = new DownloadFileTask(main, true);
		// Pausing before execute lets the task stop at once; the test expects only the continue
		// notification, id 2, and no file.
		paused.pause();
		paused.execute("audio", "lauschtour_oberschoenenfeld.mp3", "lauschtour_noerdlingen.mp3");
		final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(await(new Condition() {
			public boolean holds() {
				return shadowOf(notifications).getNotification(2) != null;
			}
		}));
		Intent resume = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		assertFalse(first.exists());

		// continued where it stopped: after the first file only the second is loaded
		Setting.dialogs().setDownloadPosition(1);
		main.onNewIntent(resume);
		assertTrue(await(new Condition() {
			public boolean holds() {
				return !Setting.dialogs().downloadPaused() && second.exists();
			}
		}));
		assertFalse(first.exists());
	}
}
