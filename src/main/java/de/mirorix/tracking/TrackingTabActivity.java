/*
 * Runs a track-recording screen whose tabs (map, images, waypoints, statistics) all show the track
 * held by a TrackRecorderService that the activity both starts and binds. On connection the
 * activity registers itself as recording and loading listener, asks for the current recording
 * status and makes the service load its track. Loading results come back through
 * onLoadingCompleted, onLoadingFailed or onLoadingCompletedMultipleResult, which set the title,
 * rebuild the menu and push the track to the fragment in R.id.realtabcontent. User actions (new
 * track, waypoint, photo, pause, stop) go to the service, mostly after a TitleInputDialog. Each
 * time the service is replaced, the code calls stopSelf, unbindService, startService and
 * bindService in that order.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GPXListFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.ITrackingFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.fragments.TrackingMapFragment;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tools.AltitudeCollector;
import de.mirorix.tools.CameraActivity;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;
import de.mirorix.views.TitleInputDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves as the service's listener, the tab and map-fragment callback target, and the offline-save
 * host, so most public methods here are called by the service, fragments or helpers rather than by
 * this class.
 */
public class TrackingTabActivity extends ActionBarActivity implements View.OnClickListener, ActionBarManager.GlobalTabListener, BaseMapFragment.MapFragmentContainerHolder, ITrackRecorderListener, TrackRecorderService.TrackRecorderServiceLoadingListener, IOfflineSaver, ITrackingActivity {

	/**
	 * Bound service instance. It is null until onServiceConnected and again after any
	 * unbindService call, so most uses check it first.
	 */
	private TrackRecorderService mTrackRecorderService;
	private TrackRecorderServiceConnection mTrackRecorderServiceConnection;
	/**
	 * Set by onNewIntent and cleared by the next onResume, which uses it to jump back to the first
	 * tab.
	 */
	private boolean mNewIntentSet;
	/**
	 * Most recent action mode, kept so that switching tabs can close it.
	 */
	private ActionMode mActionMode;

	/**
	 * Set by startTrackingService so that the next successful load calls startTracking once for
	 * the freshly started service; onLoadingCompleted clears it.
	 */
	private boolean mStartImmediately;

	/**
	 * Created only when AppProperties.hasAltitudeCollector() is true, so every altitude helper
	 * checks it for null.
	 */
	private AltitudeCollector mAltitudeCollector;

	/**
	 * Intent extra keys shared by the service intent and by the intent that relaunches this
	 * activity for a chosen track.
	 */
	public static final String EXTRA_KEY_GEOMETRYTEMPLATE = "geometryTemplate";
	public static final String EXTRA_KEY_OPENED_EXTERN = "openedExtern";
	public static final String EXTRA_KEY_TRACK_INDEX = "trackIndex";
	public static final String EXTRA_KEY_DATA_URI_STRING = "dataUriString";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.tracking_tabactivity);

		createAndAddTabs();
		setActionBarTitle(R.string.Track_aufzeichnen);

		mStartImmediately = false;
		mNewIntentSet = false;

		// The listener refreshes the map info bar each time the collected altitude grows.
		if (AppProperties.hasAltitudeCollector())
		{
			mAltitudeCollector = new AltitudeCollector(this, new AltitudeCollector.IAltitudeCollectorListener() {

				public void onCollectedAltitudeIncreased() {
					showCollectedAltitude();
				}
			});
		}

		mTrackRecorderServiceConnection = new TrackRecorderServiceConnection();
		Intent intent = new Intent(this, TrackRecorderService.class);
		// Every extra of the launching intent is forwarded to the service, so its start parameters
		// come from there.
		intent.putExtras(getIntent());
		// A VIEW intent with data means a file was opened from outside: up navigation is enabled
		// and the data URI is passed as a string with the opened-extern flag.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			intent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
			intent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
		}

		// startService keeps the service alive after this activity unbinds, and bindService with
		// flags 0 attaches to the started service without auto-creating it; the binder arrives
		// asynchronously in TrackRecorderServiceConnection.
		startService(intent);
		bindService(intent, mTrackRecorderServiceConnection, 0);

		if (AppProperties.includeAdMob())
		{
			new AdsFullscreenManager(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// After a replacing intent the tabs are reset to the first one, unless it is already
		// selected.
		if (mNewIntentSet && getSupportActionBar().getSelectedNavigationIndex() != 0)
		{
			getSupportActionBar().setSelectedNavigationItem(0);
		}

		mNewIntentSet = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The details menu is inflated only once a track exists; onLoadingCompleted invalidates
		// the menu, so this runs again after loading.
		if (getCurrentObjectData() != null)
		{
			getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (mTrackRecorderService != null)
		{
			DetailsMenuHelper.onPrepareOptionsMenu(this, getCurrentObjectData(), menu);
		}

		// The overflow entry is hidden when DetailsMenuHelper has hidden every item of its
		// submenu.
		MenuItem overflowItem = menu.findItem(R.id.details_submenu_mehr);
		if (overflowItem != null && overflowItem.hasSubMenu())
		{
			SubMenu submenu = overflowItem.getSubMenu();
			overflowItem.setVisible(submenu.hasVisibleItems());
		}

		return true;
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		super.unbindService(conn);

		if (mTrackRecorderService != null)
		{
			mTrackRecorderService.removeTrackRecorderListener(this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(null);
			mTrackRecorderService = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		
		// Up navigation behaves like back: while recording, a confirmation dialog is shown;
		// otherwise the service is stopped and the action bar manager handles navigation.
		if(isHomeMenu(item))
		{
			if (mTrackRecorderService != null && mTrackRecorderService.isTracking())
			{
				handleCanceling();
				handled = true;
			}
			else
			{
				stopTrackingService();
				handled = getActionBarManager().handleHomeAsUp(item);
			}
		}
		else
		{
			// Other items go to DetailsMenuHelper with the current track, which is null while the
			// service is unbound.
			handled = DetailsMenuHelper.onOptionsItemSelected(this, getCurrentObjectData(), item); 
		}

		return handled;
	}

	public void startOfflineSaving() {
		startOfflineSaving(null);	
	}

	/**
	 * Does nothing until a track is loaded. A running save task is cancelled before a new one
	 * starts, so only the newest save keeps a reference in saveContentsTask.
	 */
	public void startOfflineSaving(ISaveOfflineListener listener)
	{
		GPXTrack obj = getCurrentObjectData();
		if (obj != null)
		{
			obj.setCheckedInListView(true);

			if (saveContentsTask != null)
			{
				saveContentsTask.cancel(false);
			}

			saveContentsTask = new SaveContentsTask(this);
			saveContentsTask.setListener(listener);
			saveContentsTask.run(obj);
		}
	}

	private SaveContentsTask saveContentsTask;

	@Override
	public void onDestroy()
	{
		// The service is stopped only when it is not recording; an active recording keeps running
		// in the started service after this activity is destroyed.
		if (saveContentsTask != null)
		{
			saveContentsTask.cancel(false);
			saveContentsTask = null;
		}

		if (mTrackRecorderService != null)
		{
			if (!mTrackRecorderService.isTracking())
			{
				mTrackRecorderService.stopSelf();
			}

			unbindService(mTrackRecorderServiceConnection);
		}

		stopAltitudeCollecting();

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Same rule as the home button: confirm while recording, otherwise stop the service and
		// finish.
		if (mTrackRecorderService != null && mTrackRecorderService.isTracking())
		{
			handleCanceling();
		}
		else
		{
			stopTrackingService();
			finish();
		}
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it. The negative button only closes it,
	 * and the positive button stops the service and finishes the activity.
	 */
	private void handleCanceling() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Aufzeichnung_laeuft).setMessage(R.string.Es_laeuft_gerade_eine_Touraufzeichnung__Wenn_Sie_Beenden_druecken__wird_die_Aufzeichnung_beendet_).setCancelable(false).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.Beenden, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				stopTrackingService();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Unlike onDestroy, this stops the service even while it is recording, so the recording ends
	 * with the screen.
	 */
	private void stopTrackingService()
	{
		if (mTrackRecorderService != null)
		{
			mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);

			mTrackRecorderService = null;
		}
	}

	private void startAltitudeCollecting() {

		if (mAltitudeCollector != null)
		{
			mAltitudeCollector.startCollecting();

			// The summary is shown at once so that the info bar appears before the first altitude
			// increase.
			showCollectedAltitude();
		}
	}

	private void stopAltitudeCollecting() {

		if (mAltitudeCollector != null)
		{
			mAltitudeCollector.stopCollecting();

			// The map fragment may not exist yet, for example when its tab has never been
			// selected.
			TrackingMapFragment trackmap = getTrackingMapFragment();
			if (trackmap != null)
			{
				trackmap.hideInfoBar();
			}
		}
	}

	private void showCollectedAltitude() {
		TrackingMapFragment trackmap = getTrackingMapFragment();
		if (trackmap != null)
		{
			// Only reached when mAltitudeCollector exists; the first and last slots of the info
			// bar are left empty.
			trackmap.showInfoBar("", mAltitudeCollector.getOverallAltitudeSummary(), "");
		}
	}

	private void createAndAddTabs()
	{
		// Tab order comes from a string-array resource; keys that fromAlpBuilderKey does not map
		// to a tab type are skipped.
		String[] tabs = getResources().getStringArray(R.array.tab_order_details_trackrecord);

		if(tabs != null && tabs.length > 0)
		{
			for (int i = 0; i < tabs.length; i++) {
				IDetailsFragment.DetailsTabType tabType = IDetailsFragment.DetailsTabType.fromAlpBuilderKey(tabs[i]);
				if (tabType != null)
				{
					// Each tab gets its own bundle. List and web-view tabs receive their type
					// under "IDetailsFragment-tabtype", which lets GPXListFragment serve both
					// images and waypoints, while the map tab gets an empty bundle.
					Bundle bundle = new Bundle();
					
					switch (tabType) {

					case MAP:
							getActionBarManager().addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
									new TabListener<TrackingMapFragment>(this, tabType.name(), TrackingMapFragment.class, bundle));
							break;

					case IMAGES:
						bundle.putString("IDetailsFragment-tabtype", tabType.name());
						
						getActionBarManager().addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Bilder),
								new TabListener<GPXListFragment>(this, tabType.name(), GPXListFragment.class, bundle));
						break;

					case WAYPOINTS:
						bundle.putString("IDetailsFragment-tabtype", tabType.name());
						
						getActionBarManager().addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Wegpunkte),
								new TabListener<GPXListFragment>(this, tabType.name(), GPXListFragment.class, bundle));
						break;

					case TRACK_STATISTIC:
						bundle.putString("IDetailsFragment-tabtype", tabType.name());
						
						getActionBarManager().addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Statistik),
								new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, bundle));
						break;
					}
				}
			}
		}

		// The action bar manager is initialised only after all navigation items have been added.
		getActionBarManager().init(getSupportActionBar());
		getActionBarManager().setGlobalTabListener(this);

		// startTabKey selects the tab whose key sits at the same position in the resource array;
		// if no key matches, this code selects nothing.
		if (getIntent().getStringExtra("startTabKey") != null)
		{
			String startTab = getIntent().getStringExtra("startTabKey");
			for (int i = 0; i < tabs.length; i++) {
				if (tabs[i].equals(startTab)) {
					getSupportActionBar().setSelectedNavigationItem(i);
					return;
				}
			}
		}
		else
		{
			getSupportActionBar().setSelectedNavigationItem(0);
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Intents coming from the notification keep the current service and track; any other
		// intent replaces both.
		if (!intent.getBooleanExtra("fromNotification", false))
		{
			setIntent(intent);

			mNewIntentSet = true;

			// The old service is stopped and unbound before the new one starts, so the new service
			// gets only the new intent's extras.
			mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);

			Intent serviceIntent = new Intent(this, TrackRecorderService.class);
			serviceIntent.putExtras(intent);
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null)
			{
				serviceIntent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
				serviceIntent.putExtra(EXTRA_KEY_DATA_URI_STRING, intent.getData().toString());
			}

			startService(serviceIntent);
			bindService(serviceIntent, mTrackRecorderServiceConnection, 0);
		}

		super.onNewIntent(intent);
	}

	public class TrackRecorderServiceConnection implements ServiceConnection
	{
		/**
		 * Runs on every bind, including each rebind after the service is replaced, so listeners
		 * are registered anew each time and the track is reloaded.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {

			Log.e(getClass(), "Service connected");

			mTrackRecorderService = ((TrackRecorderService.TrackRecorderServiceBinder)service).getService();
			mTrackRecorderService.addTrackRecorderListener(TrackingTabActivity.this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(TrackingTabActivity.this);

			// Makes the service report its current status to its listeners, which brings this
			// activity's map fragment in line with a recording that was already running.
			mTrackRecorderService.notifyListenersAboutRecordingStatus();

			mTrackRecorderService.loadTrack();
		}

		public void onServiceDisconnected(ComponentName name) {

			Log.e(getClass(), "Service disconnected");
			
			// Losing the service ends the screen, because nearly every action depends on it.
			finish();
		}
	}

	public GPXTrack getCurrentObjectData() {
		// Null while no service is bound, and also when the service has no track.
		return mTrackRecorderService == null? null : mTrackRecorderService.getCurrentObjectData();
	}

	public void createGPXImage() {
		// A photo needs a last track point for its position; the camera saves into the track
		// directory, and the result comes back in onActivityResult with request code 1.
		if (hasLastTrackPoint())
		{
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("extra_storage_path", mTrackRecorderService.getTrackDir().getAbsolutePath());

			startActivityForResult(intent, 1);
		}
		else
		{
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}
	}

	public void createGPXWaypoint() {
		if (hasLastTrackPoint())
		{
			final GPXWaypoint waypoint = new GPXWaypoint();
			// The timestamp id is temporary: showWaypointDialog replaces it with the entered
			// title.
			waypoint.setId(Long.toString(System.currentTimeMillis()));

			showWaypointDialog(waypoint);
		}
		else
		{
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}
	}

	public TrackRecorder.RecordingStatus getRecordingStatus() {
		// Reports STOPPED while no service is bound.
		return mTrackRecorderService != null ? mTrackRecorderService.getRecordingStatus() : TrackRecorder.RecordingStatus.STOPPED;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK)
		{
			String uri = data.getStringExtra("uri");
			File f = new File(uri);
			if (f.exists()) 
			{
				final GPXImage gpxImage = new GPXImage();
				gpxImage.setId("file://" + uri);

				showImageDialog(gpxImage);
			}
		}
	}

	public boolean hasLastTrackPoint() {
		return mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null;
	}

	/**
	 * Altitude collection follows the requested state even when no service is bound.
	 */
	public void resumeTracking() {
		if (mTrackRecorderService != null)
		{
			mTrackRecorderService.startTracking();
		}

		startAltitudeCollecting();
	};

	public void pauseTracking() {

		if (mTrackRecorderService != null)
		{
			mTrackRecorderService.pauseTracking();
		}

		stopAltitudeCollecting();
	};

	public void stopTracking() {

		if (mTrackRecorderService != null)
		{
			mTrackRecorderService.stopTracking();
		}

		stopAltitudeCollecting();
	}

	@Override
	public void startTracking() {

		// Recording requires mounted external storage; otherwise only a toast is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Altitude collection starts before the choice dialog, so it also runs if that dialog
			// is dismissed without a choice.
			startAltitudeCollecting();

			final GPXTrack currentTrack = getCurrentObjectData();
			// A loaded track with an id offers three choices: 0 starts a fresh service, 1
			// continues in the current service, and 2 starts a fresh service using the current
			// geometry as a template. A track without an id asks for a title instead.
			if (currentTrack != null && currentTrack.getId() != null) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_).setItems(new String[] { 
						getString(R.string.Neu), 
						getString(R.string.Fortsetzen), 
						getString(R.string.Vorlage)}, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) 
						{
						case 0:
							startTrackingService(null);
							break;
						case 1:
							if (mTrackRecorderService != null)
							{
								mTrackRecorderService.startTracking();
							}
							break;
						case 2:
							startTrackingService(mTrackRecorderService.getCurrentObjectData().getGeometry());
							break;
						default:
							break;
						}

						dialog.dismiss();
					}
				});
				builder.show();
			} 
			else 
			{
				showTrackDialog();
			}
		}
		else
		{
			Toast.makeText(this, R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFragmentFullscreenToggled(boolean enabled) {

		if (enabled)
		{
			getSupportActionBar().hide();
		}
		else
		{
			getSupportActionBar().show();
		}
	}

	@Override
	public void onCompassToggled(boolean enabled) {}
	@Override
	public void onSelectedLayerChanged() {}

	private void startTrackingService(String geometryTemplate)
	{
		// The new intent carries only the optional template, so extras from the launching intent
		// are not passed on; with mStartImmediately set, the loaded track goes through
		// startTracking again.
		getSupportActionBar().setTitle("");

		mStartImmediately = true;

		Intent intent = new Intent(this, TrackRecorderService.class);
		if (geometryTemplate != null)
		{
			intent.putExtra(EXTRA_KEY_GEOMETRYTEMPLATE,geometryTemplate);
		}

		mTrackRecorderService.stopSelf();
		unbindService(mTrackRecorderServiceConnection);

		startService(intent);
		bindService(intent, mTrackRecorderServiceConnection, 0);
	}

	private void showTrackDialog() {

		TitleInputDialog.create(TrackingTabActivity.this, new TitleInputDialog.ITitleInputListener() {
			public void onTitleEntered(String text) {

				// The entered title is shown, handed to the service, and recording then starts.
				getSupportActionBar().setTitle(text);
				mTrackRecorderService.onTitleSelected(text);

				mTrackRecorderService.startTracking();

				Toast.makeText(TrackingTabActivity.this, R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_, Toast.LENGTH_LONG).show();
			}
		}).setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {
			// Rejects a title when the tracks directory already holds a .gpx file whose base name
			// equals the generated filename. For example, "abc.gpx" loses its 4-character
			// extension to give "abc". The extension check ignores case, but the name comparison
			// does not.
			public boolean acceptTitle(String title) {

				boolean acceptTitle = false;

				String filename = FileUtils.generateFilename(title);

				File trackDir = MyApplication.getTracksDirectory();
				if (!trackDir.exists()) {
					// The directory is created first, so a missing directory accepts any title.
					trackDir.mkdirs();
				}

				File[] currentFiles = trackDir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return !pathname.isDirectory()
								&& pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx");
					}
				});

				acceptTitle = true;
				// listFiles returns null on an I/O error; the title is then accepted.
				if (currentFiles != null) 
				{
					for (File file : currentFiles) 
					{
						if (file.getName().substring(0, file.getName().length() - 4).equals(filename)) 
						{
							acceptTitle = false;
							break;
						}
					}
				}

				return acceptTitle;
			}
		}).setCaption(R.string.Tourname).show();
	}

	private void showWaypointDialog(final GPXWaypoint waypoint) {

		TitleInputDialog.create(TrackingTabActivity.this, new TitleInputDialog.ITitleInputListener() {
			public void onTitleEntered(String text) {

				// Position comes from the last track point, which createGPXWaypoint checked before
				// opening the dialog. A missing altitude is stored as Integer.MAX_VALUE.
				Location loc = mTrackRecorderService.getLastTrackPoint();
				waypoint.setTitle(text);
				waypoint.setId(text);
				waypoint.setLatitude(loc.getLatitude());
				waypoint.setLongitude(loc.getLongitude());
				waypoint.setAltitude(loc.hasAltitude() ? (int) loc.getAltitude() : Integer.MAX_VALUE);

				GPXTrack track = getCurrentObjectData();
				// The waypoint list is created lazily on the first waypoint.
				if(track.getGpxWaypoints() == null) {
					ArrayList<GPXWaypoint> localWaypoints = new ArrayList<GPXWaypoint>();
					track.setGpxWaypoints(localWaypoints);
				}
				track.getGpxWaypoints().add(waypoint);

				updateTrackingFragment();
			}
		}).setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {
			public boolean acceptTitle(String title) {

				// Rejects only exact, case-sensitive duplicates of an existing waypoint title.
				boolean accept = true;
				ArrayList<GPXWaypoint> waypoints = getCurrentObjectData().getGpxWaypoints();
				if(waypoints != null) 
				{
					for(GPXWaypoint waypoint : waypoints) 
					{
						if(waypoint.getTitle().equals(title)) 
						{
							accept = false;
							break;
						}
					}
				}

				return accept;
			}
		}).setCaption(R.string.Wegpunkt_Titel).show();
	}

	private void showImageDialog(final GPXImage gpxImage) {

		TitleInputDialog.create(this, new TitleInputDialog.ITitleInputListener() {
			public void onTitleEntered(String text) {

				// The captured file is moved into the track directory under the generated filename
				// plus ".png", and the id is switched to the new path.
				String filename = FileUtils.generateFilename(text);
				final File newFile = new File(mTrackRecorderService.getTrackDir(), filename + ".png");

				File imageFile = new File(gpxImage.getId().replace("file://", ""));
				imageFile.renameTo(newFile);

				gpxImage.setId("file://" + newFile.getAbsolutePath());

				Location loc = mTrackRecorderService.getLastTrackPoint();
				gpxImage.setTitle(text);
				gpxImage.setLatitude(loc.getLatitude());
				gpxImage.setLongitude(loc.getLongitude());
				gpxImage.setAltitude(loc.hasAltitude() ? (int) loc.getAltitude() : Integer.MAX_VALUE);
				// The heading starts as Integer.MAX_VALUE and is filled in by the first
				// orientation event; the listener then unregisters itself, so it records exactly
				// one reading.
				gpxImage.setHeading(Integer.MAX_VALUE);

				final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				SensorEventListener seListener = new SensorEventListener() {

					public void onSensorChanged(SensorEvent event) {
						gpxImage.setHeading((int) event.values[0]);
						sensorManager.unregisterListener(this);
					}

					public void onAccuracyChanged(Sensor sensor, int accuracy) { }
				};
				sensorManager.registerListener(seListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

				GPXTrack obj = getCurrentObjectData();

				// When the image list is created, which happens for the first image, that image
				// also becomes the track's image id.
				if(obj.getGpxImages() == null) {
					ArrayList<GPXImage> localImages = new ArrayList<GPXImage>();
					obj.setGpxImages(localImages);
					obj.setImageid(gpxImage.getId());
				}
				obj.getGpxImages().add(gpxImage);

				updateTrackingFragment();
			}
		}).setCancelListener(new TitleInputDialog.ICancelListener() {
			// Cancelling the title dialog deletes the captured file, so an untitled photo leaves
			// no file behind.
			public void onInputCanceled() {
				File imageFile = new File(gpxImage.getId().replace("file://", ""));
				imageFile.delete();
			}
		}).setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {
			// Besides exact title matches, titles that produce the same filename are rejected,
			// because both images would map to the same .png in the track directory.
			public boolean acceptTitle(String title) {
				String filename = FileUtils.generateFilename(title);

				ArrayList<GPXImage> images = getCurrentObjectData().getGpxImages();
				if (images != null) {

					for (GPXImage image : images) {
						if (image.getTitle().equals(title) ||
								FileUtils.generateFilename(image.getTitle()).equals(filename)) {
							return false;
						}
					}
				}

				return true;
			}
		}).setCaption(R.string.Bild_Titel).show();
	}

	/**
	 * Both methods require a bound service; they only delegate to it.
	 */
	public synchronized void updateAndExportObjectData()
	{
		mTrackRecorderService.updateAndExportObjectData();
	}

	public synchronized void updateObjectData()
	{
		mTrackRecorderService.updateObjectData();
	}

	public void onClick(View v)
	{
		// The view tag holds the id of the item to delete. The item is removed from the combined
		// item list and also from its image or waypoint list; an image also loses its file.
		if (v.getTag() != null && v.getTag() instanceof String)
		{
			String id = (String) v.getTag();

			GPXTrack obj = getCurrentObjectData();

			for (int i = 0; i < obj.getGpxItems().size(); i++)
			{
				if (obj.getGpxItems().get(i).getId().equals(id))
				{
					GPXWaypoint item = obj.getGpxItems().remove(i);
					if (item instanceof GPXImage)
					{
						obj.getGpxImages().remove(item);

						File imageFile = new File(item.getId().replace("file://", ""));
						imageFile.delete();
					}
					else
					{
						obj.getGpxWaypoints().remove(item);
					}

					// Only the first matching id is removed. The fragment is refreshed even when
					// nothing matched.
					break;
				}
			}

			updateTrackingFragment();
		}
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Kept so that onTabSelected can close the action mode when the tab changes.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}

	@Override
	public void onTabSelected(String tabTag) {

		// The statistic tab needs current data, so the track is updated and exported on entry. While
		// the service is not bound yet, the loaded track reaches the tab through onLoadingCompleted.
		if (tabTag.equals(IDetailsFragment.DetailsTabType.TRACK_STATISTIC.name()) && mTrackRecorderService != null)
		{
			updateAndExportObjectData();
			// the tab's fragment was shown before this update: it shows the updated data
			((IDetailsFragment) getSupportFragmentManager().findFragmentByTag(tabTag)).onNewDetailedData(getCurrentObjectData());
		}

		// Any open action mode is closed on every tab switch.
		if (mActionMode != null)
		{
			mActionMode.finish();
		}
	}

	public void onNewTrackPoint(Vector<Location> trackpoints, Location lastTrackpoint) {

		Log.e(getClass(), "onUpdatedObjectData called");
		// The first point changes what the menu and the fragment can offer, so both are refreshed
		// then; every point is passed to the map.
		if (trackpoints.size() == 1) {
			supportInvalidateOptionsMenu();
			updateTrackingFragment();
		}

		TrackingMapFragment trackmap = getTrackingMapFragment();
		if (trackmap != null)
		{
			trackmap.setTrackpoints(trackpoints);
		}
	}

	public void onNewEstimatedLocation(Location loc) {
	}

	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {

		// Each status change is forwarded to the map fragment, if one exists.
		TrackingMapFragment trackmap = getTrackingMapFragment();
		if (trackmap != null)
		{
			trackmap.setRecordingStatus(newStatus);
		}
	}

	public void onTick(int newPassedTime) {
	}

	public Activity getActivity() {
		return this;
	}

	public void onLoadingFailed() {
		// A failed load is handled like a null result, which shows the import error dialog.
		onLoadingCompleted(null);
	}

	public void onLoadingCompleted(GPXTrack track) {

		if (track != null) {
			getSupportActionBar().setTitle(track.getTitle());

			supportInvalidateOptionsMenu();
			updateTrackingFragment(track);

			// The flag is consumed once per load, so later reloads do not restart recording.
			if(mStartImmediately) {
				startTracking();
				mStartImmediately = false;
			}
		} else {
			// The error dialog cannot be cancelled, and its OK button finishes the activity,
			// because there is no track to show.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Fehler_beim_Importieren)).setMessage(getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onLoadingCompletedMultipleResult(List<GPXTrack> result, String urlOrFilename, boolean isOpenedExtern) {
		// Lists every found track by title. Tapping entry 0 runs mergeAllTracks; any other entry
		// imports its position, so entry 2 relaunches with EXTRA_KEY_TRACK_INDEX 2. Cancelling the
		// dialog finishes the activity.
		String[] items = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			items[i] = result.get(i).getTitle();
		}

		new AlertDialog.Builder(this).setTitle(R.string.Welchen_Track_moechten_Sie_importieren_).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					mergeAllTracks();
				} else {
					importTrackWithIndex(which);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	private void importTrackWithIndex(int index) {
		// Launches a new instance of this activity with the same extras plus the chosen index,
		// re-adding the external file data just as onCreate does.
		Intent intent = new Intent(this, TrackingTabActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra(EXTRA_KEY_TRACK_INDEX, index);
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null)
		{
			intent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
			intent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
		}

		startActivity(intent);
	}

	private void mergeAllTracks() {
		// Shows a notice first; the merge itself is an import with index 0.
		new AlertDialog.Builder(this).setTitle(R.string.Hinweis).setMessage(R.string.Einzelne_Tracks_werden_systemisch_bedingt_per_Luftlinie_miteinander_verbunden_).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				importTrackWithIndex(0);
			}
		}).show();
	}

	private void updateTrackingFragment()
	{
		updateTrackingFragment(getCurrentObjectData());
	}

	private void updateTrackingFragment(GPXTrack track) {

		// The fragment in realtabcontent must implement ITrackingFragment, because the cast fails
		// for any other fragment.
		ITrackingFragment fragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if (fragment != null)
		{
			fragment.onNewTrackData(track);
		}
	}

	private TrackingMapFragment getTrackingMapFragment() {
		// Looks the map fragment up by the tag that createAndAddTabs gives it; the result is null
		// while the map tab has not been created.
		return (TrackingMapFragment) getSupportFragmentManager().findFragmentByTag(IDetailsFragment.DetailsTabType.MAP.name());
	}
}
