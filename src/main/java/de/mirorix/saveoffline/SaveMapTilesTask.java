/*
 * Downloads the map tiles of a bounding box into the offline tile database in the background, with
 * a progress dialog that has a cancel button. The caller passes north, west, east and south as
 * four Double values to run. doInBackground runs its checks in a fixed order: offline mode,
 * database, free space and offline quota. The first failing check returns a string resource id,
 * and onPostExecute shows that id. While saveTiles runs, this object is its listener: tile
 * callbacks publish progress, and shouldCancel is polled for cancellation. stopProgress releases
 * the database connection and the dialog on both the finished and the cancelled path.
 */
package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.util.List;

/**
 * The SaveMapTilesTask encapsulates the task of saving offline tiles in the
 * background as AsyncTask.
 * 
 */
public class SaveMapTilesTask extends AsyncTask<Object, Integer, Integer> implements BlockingTileLoader.BlockingTileLoaderListener {

	private DownloadProgressDialog progressDialog;
	private MapSaver mMapSaver;
	/**
	 * Codes for the first publishProgress value; PROGRESS_LOADING also carries a tile count as the
	 * second value.
	 */
	private static final int PROGRESS_RESET = 0;
	private static final int PROGRESS_LOADING = 1;
	private Context mContext;

	public SaveMapTilesTask(Context context) {
		mContext = context;
	}

	/**
	 * AsyncTask allows execute only once per instance, so each download needs a new task.
	 */
	public void run(Object... options) {
		execute(options);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new DownloadProgressDialog(mContext, MyApplication.getStringValue(R.string.Karte_wird_heruntergeladen___),
				false);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getStringValue(R.string.Abbrechen),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// cancel(false) does not interrupt the background thread, so the tile loop
						// stops only when it next polls shouldCancel.
						SaveMapTilesTask.this.cancel(false);
					}
				});
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// In offline mode there are two messages: the download-disabled one when the offline-mode
		// setting is on and a network is still available, and the connection-failure one
		// otherwise.
		if (AppProperties.getOfflineSettings().isInOfflineMode()) {
			Log.i(getClass(), "No network available");
			if (Setting.map().offlineModeEnabled() && NetworkUtils.isNetworkAvailable()) {
				return R.string.Der_Download_von_Karten_ist_deaktiviert_;
			}
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}

		mMapSaver = new MapSaver(mContext);
		if (!mMapSaver.hasDatabase()) {
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}

		// The parameters are unboxed from Double in the order north, west, east, south, so a
		// missing argument or one of another type throws here.
		double north = (Double) params[0];
		double west = (Double) params[1];
		double east = (Double) params[2];
		double south = (Double) params[3];
		List<MapLayer> mapLayers = MapLayerContainer.instance().getLayersForMapSaving();

		// The area is added before canSaveTiles and getBytesToLoad are queried.
		mMapSaver.addArea(mapLayers, north, west, east, south);
		if (!mMapSaver.canSaveTiles()) {
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		}

		OfflineManager offlineManager = new OfflineManager(mContext);
		long bytesToLoad = mMapSaver.getBytesToLoad();
		if (!offlineManager.allowMapSaving(bytesToLoad)) {
			return R.string.Maximale_Offline_Speichermenge_erreicht_;
		}
		// The total byte count is set before the reset so that later per-tile updates are measured
		// against it.
		progressDialog.setBytesToLoad(bytesToLoad);
		publishProgress(PROGRESS_RESET);
		// Blocks until the tiles are stored, calling back onTileLoaded, onTileAlreadyPresent and
		// shouldCancel on this task.
		mMapSaver.saveTiles(this);
		if (isCancelled()) {
			return R.string.Download_fehlgeschlagen_;
		} else {
			return R.string.Download_erfolgreich_;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progressValues) {
		switch (progressValues[0]) {
		case PROGRESS_RESET:
			progressDialog.resetProgressOne();
			break;
		case PROGRESS_LOADING:
			// For example, 40 tiles done is shown as 40 times MapLayerType.tileSizeInBytes loaded
			// bytes.
			int progress = progressValues[1];
			// progress is estimated with an average size per tile
			progressDialog.setLoadedBytes(progress * MapLayerType.tileSizeInBytes, 1);
			break;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		stopProgress();
		// Success and cancellation are shown as a toast; every precondition failure gets a modal
		// alert that only its OK button closes.
		if (result == R.string.Download_erfolgreich_ || result == R.string.Download_fehlgeschlagen_) {
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.Hinweis).setMessage(result).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onCancelled() {
		stopProgress();
		Toast.makeText(mContext, R.string.Download_fehlgeschlagen_, Toast.LENGTH_LONG).show();
	}

	public void onTileLoaded(TileInfo tileInfo, int numberSaved, int numberRemaining) {
		Log.e(getClass(), "onTileLoaded() Done=" + numberSaved + " Remaining=" + numberRemaining);
		publishProgress(PROGRESS_LOADING, numberSaved);
	}

	/**
	 * Tiles already in the database still advance the progress, using the total count reported so
	 * far.
	 */
	public void onTileAlreadyPresent(TileInfo tileInfo, int numberTotal, int numberRemaining) {
		Log.e(getClass(), "onTileAlreadyPresent() Done=" + numberTotal + " Remaining=" + numberRemaining);
		publishProgress(PROGRESS_LOADING, numberTotal);
	}

	public boolean shouldCancel() {
		Log.e(getClass(), "shouldCancel() " + isCancelled());
		return isCancelled();
	}

	private void stopProgress() {
		// mMapSaver is still null when doInBackground returned before creating it, and the dialog
		// may already be dismissed by its cancel button.
		if (mMapSaver != null) {
			mMapSaver.closeDatabaseConnection();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
