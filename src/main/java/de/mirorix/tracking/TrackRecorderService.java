/*
 * Loads or creates a GPX track, records into it through a TrackRecorder, and keeps the track's
 * data and export current while a client is bound to this service. onStartCommand only prepares a
 * LoadElementTask from the intent extras, and only while no track is held. A bound client must
 * then call loadTrack, and the task reports its result to the single registered loading listener.
 * startTracking moves the service to the foreground with an ongoing notification. As a recorder
 * listener, the service appends each new point to the track's geometry string. On pause, on stop
 * and on every tick count that is a positive multiple of 60, it copies the recorder statistics
 * into the track and starts an export task. currentObjectData and mTrackDir are shared by the main
 * thread, the loading task's background thread and the export.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackRecorderService extends Service implements ITrackRecorderListener {


	/**
	 * Extra key put with the value true on the intent that the recording notification opens.
	 */
	public static final String NOTIFICATION_INTENT_EXTRA_KEY = "fromNotification";

	/**
	 * Listener that is informed about the result of loading a track
	 * 
	 */
	public interface TrackRecorderServiceLoadingListener {
		public Activity getActivity();

		/**
		 * Called, when data was completely loaded
		 * 
		 */
		public void onLoadingCompleted(GPXTrack data);
		/**
		 * Receives the parsed track list, the source URI string and the extern flag when an
		 * external file holds more than one track and no index was given, so one track can be
		 * chosen.
		 */
		public void onLoadingCompletedMultipleResult(List<GPXTrack> multipleResults, String dataUriString, boolean openedExtern);

		/**
		 * Called, when data was NOT completely loaded
		 * 
		 */
		public void onLoadingFailed();
	} 

	/**
	 * Created by onStartCommand and run later by loadTrack.
	 */
	private LoadElementTask mLoadElementTask;
	/**
	 * Most recent export task; a new one is started only when this is null or no longer running.
	 */
	private GPXExportTask mGpxExporter;
	
	/**
	 * Track being loaded or recorded; while it is non-null, onStartCommand ignores new intents.
	 */
	private GPXTrack currentObjectData;
	private TrackRecorder mTrackRecorder;
	private TrackRecorderServiceLoadingListener mListener;

	/**
	 * Directory named from the track's generated filename plus ".tour" under the tracks directory.
	 * It is null for a new recording that has no title yet, and statistics are not copied into the
	 * track while it is null.
	 */
	private File mTrackDir;

	/**
	 * TrackRecorderServiceBinder Binder implementation to translate
	 * android.os.IBinder to TrackRecorderService.
	 * 
	 */
	public class TrackRecorderServiceBinder extends Binder {
		/**
		 * getService
		 * 
		 * Get the binder implementation.
		 * 
		 * @return TrackRecorderService
		 */
		public TrackRecorderService getService() {
			return TrackRecorderService.this;
		}
	}

	/**
	 * Get the binder implementation
	 * 
	 */
	private final TrackRecorderServiceBinder mLocalBinder = new TrackRecorderServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mLocalBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mTrackRecorder = new TrackRecorder();
		mTrackRecorder.addTrackRecorderListener(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// For an external file, dataUriString and trackIndex are read. Otherwise headerText names
		// a stored track and geometryTemplate seeds a new one. Nothing is loaded here.
		if(currentObjectData == null){		
			// Init values from intent
			String objectIdentifier = null;
			String geometryTemplate = null;
			boolean openedExtern = false;
			// -1 means that no track index was passed.
			int trackIndex = -1;
			if (intent.getBooleanExtra("openedExtern", false)) {
				objectIdentifier = intent.getStringExtra("dataUriString");
				openedExtern = true;
				Log.e(getClass(), "trying to open extern file: " + objectIdentifier);
				trackIndex = intent.getIntExtra("trackIndex", -1);
			}else{
				objectIdentifier = intent.getStringExtra("headerText");
				geometryTemplate = intent.getStringExtra("geometryTemplate");
				trackIndex = intent.getIntExtra("trackIndex", -1);
			}
			mLoadElementTask = new LoadElementTask(objectIdentifier, openedExtern, geometryTemplate, trackIndex);
		}
		return START_NOT_STICKY;
	}

	public void loadTrack(){
		// Does nothing until onStartCommand has created a task, and does not rerun a finished one.
		if(mLoadElementTask != null){
			switch(mLoadElementTask.getStatus()){
			case FINISHED:
				break;
			default:
				mLoadElementTask.runOnThreadPool();
			}
		}
	}
	/**
	 * Requires a loaded currentObjectData, because its title becomes the notification title. The
	 * service goes to the foreground only when the recorder reports that it started or resumed.
	 * Notification id 1 is reused each time.
	 */
	public boolean startTracking(){
		boolean started = false;
		if(mTrackRecorder.startOrResumeTracking()){
			// Put this Service in foreground -> Show Notification
			Intent notificationIntent = new Intent(this, TrackingTabActivity.class);			
			notificationIntent.putExtra(NOTIFICATION_INTENT_EXTRA_KEY, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker(this.getString(R.string.Track_wird_aufgezeichnet____))
				.setContentTitle(currentObjectData.getTitle())
				.setContentText(this.getString(R.string.Track_wird_aufgezeichnet____))
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true);

			startForeground(1, notification.build());
			started = true;
		}
		return started;
	}

	/**
	 * The title becomes both id and title, so the ".tour" directory name follows the chosen title.
	 * Setting mTrackDir here is what enables statistics updates for a new recording.
	 */
	public void onTitleSelected(String title){
		currentObjectData.setId(title);
		currentObjectData.setTitle(title);
		File baseDir = MyApplication.getTracksDirectory();

		mTrackDir = new File(baseDir, currentObjectData.generateFilename().concat(".tour"));

		if (!mTrackDir.exists()) {
			mTrackDir.mkdir();
		}
	}

	public void setTrackRecorderServiceLoadingListener(
			TrackRecorderServiceLoadingListener listener) {
		mListener = listener;
	}

	public void setCurrentObjectData(GPXTrack objectData) {
		this.currentObjectData = objectData;
	}

	public GPXTrack getCurrentObjectData() {
		return currentObjectData;
	}


	public File getTrackDir() {
		return mTrackDir;
	}

	private class LoadElementTask extends LoadWithProgressTask<Void, Void, List<GPXTrack>> {

		private String mObjectIdentifier;
		private String mGeometryTemplate;
		private OAApiV1 mApi;
		private boolean mOpenedExtern;
		private int mTrackIndex;

		public LoadElementTask(String objectIdentifier, boolean openedExtern, String geometryTemplate, int trackIndex) {
			// We have no Activity reference here..
			super(null);

			this.mObjectIdentifier = objectIdentifier;
			this.mOpenedExtern = openedExtern;
			this.mGeometryTemplate = geometryTemplate;
			this.mTrackIndex = trackIndex;
			mApi = OAApiV1.instance(TrackRecorderService.this);
		}

		@Override
		protected boolean showProgress() {
			// A progress dialog is shown only when a listener exists, and its activity is attached
			// first.
			if(mListener != null)
				setActivity(mListener.getActivity());
			return super.showProgress() && mListener != null;
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog finishes the listener's activity.
			getActivity().finish();
		}

		@Override
		protected List<GPXTrack> doInBackground(Void... params) {
			List<GPXTrack> result = null;
			GPXTrack objectData = null;
			if (mObjectIdentifier != null) {
				File baseDir = MyApplication.getTracksDirectory();

				// A stored track is read from the file "tour" inside its directory; an exception
				// returns null, which leads to onLoadingFailed.
				if(!mOpenedExtern){
					try {
						// mTrackDir is written here on the background thread.
						mTrackDir = new File(baseDir, FileUtils.generateFilename(mObjectIdentifier).concat(".tour"));
						File tourfile = new File(mTrackDir, "tour");
						objectData = mApi.receiveGPXGsonFromFile(tourfile);
						if (objectData != null) {
							Log.d(getClass(), "Received GPX gson from sd file");
						}
					} catch (Exception e) {
						e.printStackTrace();
						return result;
					}
				}else{
					Uri dataUri = Uri.parse(mObjectIdentifier);
					// With no index given, only the titles are parsed first; more than one track
					// returns that list so the caller can choose.
					if(mTrackIndex == -1){
						result = GpxParser.parseTrackTitles(TrackRecorderService.this, dataUri);
						// Several tracks and no valid index: let the caller choose one
						if(result != null && result.size() > 1 && (mTrackIndex < 0 || mTrackIndex >= result.size())){
							return result;
						}
					}
					result = GpxParser.parseFromFile(TrackRecorderService.this, dataUri, mTrackIndex -1);
					if(result != null && result.size() > 0){
						objectData = result.get(0);
						// An external track gets its own directory under the tracks directory, and
						// mTrackDir is pointed at it.
						GPXUtils.prepareGPXTrackDirectory(TrackRecorderService.this, objectData);
						Log.e(getClass(), "Initing trackdir: " + objectData.generateFilename());
						mTrackDir = new File(baseDir, objectData.generateFilename().concat(".tour"));
					}				
				}
			} else {
				// With no identifier, a new empty track is created with a resource title and no
				// directory, so its statistics stay unsaved until onTitleSelected.
				mTrackDir = null;
				objectData = new GPXTrack();
				objectData.setType(DetailedTourOrPoiType.gpxtrack.name());
				objectData.setTitle(getString(R.string.Track_aufzeichnen));
				if (mGeometryTemplate != null)
					objectData.setGeometryTemplate(mGeometryTemplate);

			}

			// The final list has zero or one element. For example, a stored file that yields null
			// gives an empty list, and that reaches onLoadingFailed.
			result = new ArrayList<GPXTrack>();
			if (objectData != null)
				result.add(objectData);

			return result;
		}

		@Override
		protected void onPostExecute(List<GPXTrack> result) {

			// Exactly one track becomes the current track and initialises the recorder. It is
			// exported at once only if it already has an id. More than one track goes to the
			// multiple-result callback, and null or empty goes to onLoadingFailed.
			super.onPostExecute(result);
			if (result != null && result.size() == 1) {
				currentObjectData = result.get(0);
				mTrackRecorder.initTrackingData(currentObjectData);
				if(currentObjectData.getId() != null)
					updateAndExportObjectData();
					
				if (mListener != null)
					mListener.onLoadingCompleted(result.get(0));
			} else if(result != null && result.size() > 1) {
				if (mListener != null)
					mListener.onLoadingCompletedMultipleResult(result, mObjectIdentifier, mOpenedExtern);		
			}else {
				if (mListener != null)
					mListener.onLoadingFailed();
			}			
		}
	}
	
	public void stopTracking(){
		// Removes the foreground state and its notification before stopping the recorder.
		stopForeground(true);
		mTrackRecorder.stopTracking();
	}
	
	public void pauseTracking(){
		mTrackRecorder.pauseTracking();
	}
	
	public boolean isTracking(){
		// A paused recording still counts as tracking.
		return mTrackRecorder.getRecordingStatus() != TrackRecorder.RecordingStatus.STOPPED;
	}

	public Location getLastTrackPoint(){
		return mTrackRecorder.getLastTrackPoint();
	}
	
	public TrackRecorder.RecordingStatus getRecordingStatus(){
		return mTrackRecorder.getRecordingStatus();
	}
	
	public void notifyListenersAboutRecordingStatus(){
		mTrackRecorder.notifyListenersAboutRecordingStatus();
	}
	
	@Override
	public void onDestroy() {
		// Stops recording and drops the recorded points before the service ends.
		stopTracking();
		mTrackRecorder.clearTrackPoints();
		super.onDestroy();
	}

	public void addTrackRecorderListener(ITrackRecorderListener listener) {
		mTrackRecorder.addTrackRecorderListener(listener);
	}

	public void removeTrackRecorderListener(ITrackRecorderListener listener) {
		mTrackRecorder.removeTrackRecorderListener(listener);

	}

	@Override
	public void onNewTrackPoint(Vector<Location> trackPointVector, Location trackPoint) {
		// Add this trackpoint to object data
		String newGeometry = Double.toString(trackPoint.getLongitude())
				.concat(",")
				.concat(Double.toString(trackPoint.getLatitude()))
				.concat(",")
				.concat(trackPoint.hasAltitude() ? Integer.toString((int)trackPoint.getAltitude()) : Integer.toString(Integer.MAX_VALUE))
				.concat(",")
				.concat(Long.toString(trackPoint.getTime()));
		// A vector holding one point means a fresh track: the start position is set, the geometry
		// is replaced and the length is reset to 0. Later points are joined with a space.
		if(trackPointVector.size() == 1){
			// Create new
			currentObjectData.setLatitude(trackPoint.getLatitude());
			currentObjectData.setLongitude(trackPoint.getLongitude());
			currentObjectData.setAltitude(trackPoint.hasAltitude() ? (int)trackPoint.getAltitude() : Integer.MAX_VALUE);
			currentObjectData.setGeometry(newGeometry);
			currentObjectData.setLength(0d);
		}else{
			currentObjectData.setGeometry(currentObjectData.getGeometry().concat(" ").concat(newGeometry));
		}
	}

	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus status) {
		switch(status){
		case PAUSED:
		case STOPPED:
			Log.e(getClass(), "Recording paused or stopped");
			// Exports only when both the directory and the track exist.
			if(mTrackDir != null && currentObjectData != null){
				Log.e(getClass(), "Updating objectData");
				updateAndExportObjectData();
			}
		}
	}

	@Override
	public void onNewEstimatedLocation(Location bestTrackPoint) {
		
	}

	@Override
	public void onTick(int totalRecordingTime) {
		// Periodic save: a count of 120 exports, while 0 and 59 do not.
		if(totalRecordingTime > 0 && totalRecordingTime % 60 == 0)
			updateAndExportObjectData();
	}
	
	/**
	 * Refreshes the statistics first. If the previous export is still running, no new export
	 * starts and nothing is retried until the next trigger.
	 */
	public synchronized void updateAndExportObjectData(){
		updateObjectData();
		if(mGpxExporter == null || mGpxExporter.getStatus() != AsyncTask.Status.RUNNING){
			mGpxExporter = new GPXExportTask(false, null, currentObjectData, MyApplication.getTracksDirectory());
			mGpxExporter.runOnThreadPool();
		}
	}
	
	public synchronized void updateObjectData(){
		if(mTrackDir != null){
			currentObjectData.setRecordingTime(mTrackRecorder.getCurrentRecordingTimeInSeconds());
			currentObjectData.setMovementTime(mTrackRecorder.getCurrentMovementTimeInSeconds());
			currentObjectData.setLength(mTrackRecorder.getLengthInMeters());
			currentObjectData.setMaxAltitude(mTrackRecorder.getMaxAltitude());
			currentObjectData.setMinAltitude(mTrackRecorder.getMinAltitude());
			// Index 0 holds the ascent and index 1 the descent; both are truncated to int.
			double[] ascAndDesc = mTrackRecorder.getAscentAndDescent();
			currentObjectData.setAscent((int)ascAndDesc[0]);
			currentObjectData.setDescent((int)ascAndDesc[1]);
			currentObjectData.setTotalAverageSpeed(mTrackRecorder.getTotalAverageSpeedInKmh());
			currentObjectData.setAverageSpeed(mTrackRecorder.getAverageSpeedInKmh());
			currentObjectData.setMaxSpeed(mTrackRecorder.getMaxSpeedInKmh());
			if(mTrackRecorder.getLastTrackPoint() != null){
				Location lastTrackpoint = mTrackRecorder.getLastTrackPoint();
				// A point time of 0 is skipped. Other times are converted from milliseconds to
				// fractional seconds, so 1500 becomes 1.5.
				if(lastTrackpoint.getTime() != 0)
					currentObjectData.setGpsTimestamp(lastTrackpoint.getTime() / 1000d);
			}
		}
	}

}
