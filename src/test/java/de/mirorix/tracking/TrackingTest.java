/*
 * Robolectric tests of the track-recording screen, its recorder service and GPX import. Each test
 * opens TrackingTabActivity through open(). open() wires the service binding, hands the service
 * the start command the screen issued, loads the track, and idles the main looper until data or a
 * real dialog appears. record() drives a whole recording through button taps and enterTitle, and
 * several tests build on it; stopAndSave() waits until the export files exist. mApp and mService
 * are shared per test and replaced on each open(), so after a second open() mService is the newest
 * screen's service.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.objects.GPXTrack;
import de.mirorix.tools.CameraActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static de.mirorix.Gps.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private Application mApp;
	private ServiceController<TrackRecorderService> mService;

	/**
	 * Runs before each test so external storage reads as mounted; the tests write tracks to disk
	 * and read them back.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens the screen as the device does: the service the screen starts gets its start command
	 * before the bound screen asks it to load.
	 */
	private TrackingTabActivity open(Intent intent) throws Exception {
		// Created but not started; the binding registered next makes the activity's bindService
		// connect to this instance's binder.
		mService = Robolectric.buildService(TrackRecorderService.class).create();
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, TrackRecorderService.class),
				new ComponentName(mApp, TrackRecorderService.class), mService.get().onBind(null));
		// Cleared so that getNextStartedService() below returns the intent the activity started
		// during setup, not one left from an earlier open().
		shadowOf(mApp).clearStartedServices();
		TrackingTabActivity activity = Robolectric.buildActivity(TrackingTabActivity.class, intent).setup().get();
		// startCommand(flags 0, startId 1) must come before loadTrack(), matching the order the
		// device uses.
		mService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
		mService.get().loadTrack();
		// Polls for at most 200 × 25 ms = 5 s. It stops early once track data exist or a dialog
		// other than a ProgressDialog shows, such as a chooser or an error. The sleep lets
		// background threads finish, and idle() runs what they posted.
		for (int i = 0; i < 200 && activity.getCurrentObjectData() == null && (dialog() == null || dialog() instanceof ProgressDialog); i++) {
			Thread.sleep(25);
			ShadowLooper.shadowMainLooper().idle();
		}
		return activity;
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none, which lets tests assert that no dialog remains open.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Types the title into the shown title dialog and confirms it. */
	private static void enterTitle(String title) {
		// Throws a ClassCastException or NullPointerException if no AlertDialog is showing;
		// callers must have opened one first.
		AlertDialog dialog = (AlertDialog) dialog();
		EditText input = findEditText(dialog.getWindow().getDecorView());
		input.setText(title);
		// Clicking the positive button runs the dialog's handler, and the idle afterwards delivers
		// anything it posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
	}

	private static EditText findEditText(View view) {
		return (EditText) find(view, EditText.class);
	}

	/**
	 * Depth-first, parent before children; returns the first view of the type, or null when none
	 * exists.
	 */
	private static View find(View view, Class<? extends View> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void tap(TrackingTabActivity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.shadowMainLooper().idle();
	}

	private static File gpxSample(String name) {
		// Resolved against the working directory, so the tests must run from the project folder.
		return new File("stubs/gpx", name).getAbsoluteFile();
	}

	/** Records "Testrunde" with two fixes and a waypoint, pausing once, and stops; the service is kept. */
	private TrackingTabActivity record() throws Exception {
		// Builds the recorder's intent from the menu URI the way the navigation does, using a
		// throwaway activity as the context.
		TrackingTabActivity activity = open(NavigationItemsHelper.getIntentFromUri(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "menu://trackRecorder", "Aufzeichnen"));
		tap(activity, R.id.tracking_button_start);
		enterTitle("Testrunde");
		assertEquals(TrackRecorder.RecordingStatus.RECORDING, activity.getRecordingStatus());
		// Both fixes fall inside a recording span, one before the pause and one after the resume;
		// the pause itself adds no point.
		fix(48.37, 10.89, 500);
		tap(activity, R.id.tracking_button_pause);
		assertEquals(TrackRecorder.RecordingStatus.PAUSED, activity.getRecordingStatus());
		tap(activity, R.id.tracking_button_resume);
		fix(48.372, 10.893, 520);
		tap(activity, R.id.tracking_button_waypoint);
		enterTitle("Brücke");
		return activity;
	}

	@Test
	public void recordingTakesATitleFixesAndAWaypointShowsANotificationAndSavesTheTrack() throws Exception {
		TrackingTabActivity activity = record();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 carries the track title, and its content intent marks the opening as
		// coming from the notification.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Testrunde", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));

		GPXTrack track = activity.getCurrentObjectData();
		assertEquals("Brücke", track.getGpxWaypoints().get(0).getTitle());
		// The waypoint takes the altitude of the last fix, 520, not of the first one.
		assertEquals(520, track.getGpxWaypoints().get(0).getAltitude(), 0);
		tap(activity, R.id.tracking_button_stop);
		assertEquals(TrackRecorder.RecordingStatus.STOPPED, activity.getRecordingStatus());
		// Stopping the recording removes the notification.
		assertNull(shadowOf(notifications).getNotification(1));
		File gpx = new File(MyApplication.getTracksDirectory(), "Testrunde.gpx");
		// the export writes the GPX file first, then the track's data: waits for the latter
		File tour = new File(MyApplication.getTracksDirectory(), "Testrunde.tour/tour");
		for (int i = 0; i < 200 && !tour.exists(); i++) {
			Thread.sleep(25);
		}
		assertTrue(tour.exists());

		// the exported file reads back with both points and the waypoint
		Thread.sleep(200);
		// the track's data keep the last fix's time to the millisecond
		android.location.Location last = ((android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		// gpsTimestamp is stored in seconds with a fraction. A fix at 123456 ms must read back as
		// 123.456; the tolerance of 0.0005 s is half a millisecond.
		assertEquals(last.getTime() / 1000d, com.google.gson.JsonParser.parseReader(new java.io.FileReader(tour)).getAsJsonObject().get("gpsTimestamp").getAsDouble(), 0.0005);
		GPXTrack read = GpxParser.parseFromFile(mApp, Uri.fromFile(gpx), -1).get(0);
		// The geometry is a space-separated list of points, so the two fixes give two entries.
		assertEquals(2, read.getGeometry().split(" ").length);
		assertEquals("Brücke", read.getGpxWaypoints().get(0).getTitle());
	}

	@Test
	public void aTakenTitleIsRefusedAndWaypointsNeedAFix() throws Exception {
		TrackingTabActivity first = record();
		tap(first, R.id.tracking_button_stop);
		File gpx = new File(MyApplication.getTracksDirectory(), "Testrunde.gpx");
		// Waits for the first recording's GPX so that its title is taken before the second screen
		// asks for one.
		for (int i = 0; i < 200 && !gpx.exists(); i++) {
			Thread.sleep(25);
		}

		TrackingTabActivity second = open(new Intent(mApp, TrackingTabActivity.class));
		tap(second, R.id.tracking_button_start);
		enterTitle("Testrunde");
		// The refused title leaves the dialog open, which is why enterTitle can be called again
		// below.
		assertEquals("Dieser Name ist bereits vergeben.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog() != null);
		assertEquals(TrackRecorder.RecordingStatus.STOPPED, second.getRecordingStatus());
		enterTitle("Abendrunde");
		assertEquals(TrackRecorder.RecordingStatus.RECORDING, second.getRecordingStatus());
		tap(second, R.id.tracking_button_waypoint);
		// The waypoint is refused with a toast, and no title dialog opens.
		assertEquals("GPS nicht verfügbar", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
	}

	private static List<String> markers(TrackingTabActivity activity) {
		// The map fragment tagged "MAP" keeps its SupportMapFragment as a child tagged
		// "mapFragment"; the markers are read from that child's map.
		BaseMapFragment map = (BaseMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MAP");
		List<String> titles = new ArrayList<String>();
		for (Marker marker : ((SupportMapFragment) map.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap().getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static void selectTab(TrackingTabActivity activity, int index) {
		// Tabs are addressed by position; the tests use 0 for the map, 2 for the photo list and 3
		// for statistics.
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void aPhotoGetsItsTitleAndGoesWithItsFileAndTheMapAndStatisticTabsFollowTheTrack() throws Exception {
		TrackingTabActivity activity = record();
		tap(activity, R.id.tracking_button_image);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		// The camera intent names the folder to store in; the test plays the camera by creating
		// the file there and returning its path.
		File shot = new File(camera.getStringExtra(CameraActivity.EXTRA_STORAGE_PATH), "aufnahme.png");
		shot.createNewFile();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_URI, shot.getAbsolutePath()));
		enterTitle("Blick");
		// After the title dialog, the shot is renamed to the given title and keeps its extension.
		File photo = new File(shot.getParentFile(), "Blick.png");
		assertTrue(photo.exists());
		GPXTrack track = activity.getCurrentObjectData();
		assertEquals("file://" + photo.getAbsolutePath(), track.getImageid());
		// Markers follow the order of adding: first the waypoint, then the photo.
		assertEquals(Arrays.asList("Brücke", "Blick"), markers(activity));

		// the statistics show both points, recorded after the last update at the pause
		selectTab(activity, 3);
		WebView page = (WebView) find(activity.findViewById(R.id.realtabcontent), WebView.class);
		// 314 m is the distance between the two fixes. 0.002° of latitude is about 222 m, and
		// 0.003° of longitude at 48.37° is about 222 m, so the distance is √(222² + 222²) ≈ 314 m.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("314 m"));

		selectTab(activity, 2);
		// Deleting on the photo tab removes the file, the track's image entry and, as checked on
		// tab 0, its marker.
		activity.findViewById(R.id.gpx_item_delete).performClick();
		assertFalse(photo.exists());
		assertTrue(track.getGpxImages().isEmpty());
		selectTab(activity, 0);
		assertEquals(Arrays.asList("Brücke"), markers(activity));
	}

	@Test
	public void theScreenOpensOnTheStatisticTabItIsAskedFor() throws Exception {
		// The "startTabKey" value track_statistic selects tab 3 when the screen is created.
		TrackingTabActivity activity = open(new Intent(mApp, TrackingTabActivity.class).putExtra("startTabKey", "track_statistic"));
		assertEquals(3, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(find(activity.findViewById(R.id.realtabcontent), WebView.class) != null);
	}

	/** Stops the recording of record() and waits for its export. */
	private void stopAndSave(TrackingTabActivity activity) throws Exception {
		tap(activity, R.id.tracking_button_stop);
		File tour = new File(MyApplication.getTracksDirectory(), "Testrunde.tour/tour");
		// Both the GPX file and the track's data file must exist before the saved track is
		// reopened.
		for (int i = 0; i < 200 && !(tour.exists() && new File(MyApplication.getTracksDirectory(), "Testrunde.gpx").exists()); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(200);
	}

	private static void choose(int index) {
		((AlertDialog) dialog()).getListView().performItemClick(null, index, index);
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void mySavedTrackOpensLosesAWaypointAndContinuesOrServesAsTemplate() throws Exception {
		stopAndSave(record());

		// "headerText" opens the saved track that has this title.
		TrackingTabActivity saved = open(new Intent(mApp, TrackingTabActivity.class).putExtra("headerText", "Testrunde"));
		GPXTrack track = saved.getCurrentObjectData();
		assertEquals("Testrunde", track.getTitle());
		assertEquals(2, track.getGeometry().split(" ").length);
		// onClick takes a bare view whose tag is the title of the waypoint to delete.
		View delete = new View(saved);
		delete.setTag("Brücke");
		saved.onClick(delete);
		assertTrue(track.getGpxWaypoints().isEmpty());

		// continuing keeps the points recorded before
		tap(saved, R.id.tracking_button_start);
		// Entry 1 of the start dialog continues the opened track.
		choose(1);
		assertEquals(TrackRecorder.RecordingStatus.RECORDING, saved.getRecordingStatus());
		fix(48.374, 10.895, 530);
		// Pulls the new fix into the shown track: 2 saved points plus 1 new point gives 3.
		saved.updateObjectData();
		assertEquals(3, track.getGeometry().split(" ").length);
		tap(saved, R.id.tracking_button_stop);

		// a template restarts the service with the track's line and no title
		String line = track.getGeometry();
		shadowOf(mApp).clearStartedServices();
		tap(saved, R.id.tracking_button_start);
		// Entry 2 starts a new recording that uses the track as a template.
		choose(2);
		Intent restart = shadowOf(mApp).getNextStartedService();
		assertEquals(line, restart.getStringExtra(TrackingTabActivity.EXTRA_KEY_GEOMETRYTEMPLATE));
		// The template restart carries the geometry but no title, so the new recording asks for
		// one.
		assertNull(restart.getStringExtra("headerText"));
	}

	@Test
	public void aGpxFileWithFurtherDotsInItsPathIsOfferedToTheTrackScreen() {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/sdcard/touren.2014/lech-runde.2014.gpx")), "application/octet-stream");
		// The manifest's intent filter must still match a path that contains several dots.
		assertEquals(TrackingTabActivity.class.getName(), mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void gpxImportTakesTheOnlyTrackOrAskedOneOrAllMergedAndRefusesABrokenFile() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpxSample("lech-runde.gpx")));
		GPXTrack single = open(view).getCurrentObjectData();
		assertEquals("Lech-Runde", single.getTitle());
		// A file with one track opens it directly, with its 3 points and its waypoint.
		assertEquals(3, single.getGeometry().split(" ").length);
		assertEquals("Rastplatz", single.getGpxWaypoints().get(0).getTitle());

		Intent several = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpxSample("zwei-etappen.gpx")));
		TrackingTabActivity chooser = open(several);
		assertNull(chooser.getCurrentObjectData());
		// A file with several tracks shows a chooser instead of data. It has one entry per track
		// plus entry 0, so 2 tracks give 3 entries.
		assertEquals(3, ((AlertDialog) dialog()).getListView().getCount());
		choose(2);
		Intent second = shadowOf(chooser).getNextStartedActivity();
		// The chosen entry position is passed as the track index: 2 picks the second track, and 0
		// stands for all tracks.
		assertEquals(2, second.getIntExtra(TrackingTabActivity.EXTRA_KEY_TRACK_INDEX, -1));
		GPXTrack etappe = open(second).getCurrentObjectData();
		assertEquals("Etappe 2", etappe.getTitle());
		// Points are written as longitude,latitude,altitude,0.
		assertEquals("10.8950,48.3700,489,0 10.9000,48.3740,500,0", etappe.getGeometry());

		TrackingTabActivity merger = open(several);
		choose(0);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		Intent all = shadowOf(merger).getNextStartedActivity();
		assertEquals(0, all.getIntExtra(TrackingTabActivity.EXTRA_KEY_TRACK_INDEX, -1));
		GPXTrack merged = open(all).getCurrentObjectData();
		assertEquals("Zwei Etappen", merged.getTitle());
		// The merged track joins both stages, 2 + 2 points.
		assertEquals(4, merged.getGeometry().split(" ").length);

		File broken = new File(mApp.getCacheDir(), "kaputt.gpx");
		FileWriter writer = new FileWriter(broken);
		writer.write("kein gpx");
		writer.close();
		TrackingTabActivity failed = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
		// An unreadable file yields no data and an error dialog; confirming the dialog finishes
		// the screen.
		assertNull(failed.getCurrentObjectData());
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(failed.isFinishing());
	}
}
