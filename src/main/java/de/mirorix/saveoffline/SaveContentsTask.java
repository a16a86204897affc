package de.mirorix.saveoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Images;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.NetworkUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Saves objects offline in the background: their details and those of their linked points of
 * interest go into the details cache, their images (gallery thumbnail and full size) into the
 * image cache, the map area around them into the tile database (when offline saving of maps is
 * on), and the objects onto the memo list and into the save-offline set. The listener, which may be null, hears the outcome on the UI thread.
 */
public class SaveContentsTask extends AsynchronousTask<TourOrPoi, Long, Integer> implements BlockingTileLoader.BlockingTileLoaderListener {

	private static final int RESULT_DONE = 0;
	/** Degrees added around an object's area, so that a point gets a small map of its own. */
	private static final double AREA_MARGIN = 0.005;

	private final Activity mActivity;
	private ISaveOfflineListener mListener;
	private DownloadProgressDialog mProgressDialog;
	private MapSaver mMapSaver;
	private long mBytesToLoad;

	public SaveContentsTask(Activity activity) {
		mActivity = activity;
	}

	public void setListener(ISaveOfflineListener listener) {
		mListener = listener;
	}

	public void run(TourOrPoi... objects) {
		runOnThreadPool(objects);
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new DownloadProgressDialog(mActivity, mActivity.getString(R.string.Karte_wird_heruntergeladen___), false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mActivity.getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancel(false);
			}
		});
		mProgressDialog.show();
	}

	/** Returns 0 on success, else the string resource of the message to show. */
	@Override
	protected Integer doInBackground(TourOrPoi... objects) {
		if (AppProperties.getOfflineSettings().isInOfflineMode()) {
			if (Setting.map().offlineModeEnabled() && NetworkUtils.isNetworkAvailable()) {
				return R.string.Der_Download_von_Karten_ist_deaktiviert_;
			}
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}
		OAApiV1 api = OAApiV1.instance(mActivity);

		List<DetailedTourOrPoi> details = loadDetails(api, objects);
		if (details == null) {
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}
		for (DetailedTourOrPoi detail : details) {
			// recorded tracks are kept in their own files
			if (!DetailedTourOrPoiType.gpxtrack.matches(detail.getType())) {
				api.cacheDetailedGsonToInternalStorage(detail.getId(), detail);
			}
		}
		cacheLinkedPois(api, details);
		saveImages(details);
		if (isCancelled()) {
			return R.string.Download_fehlgeschlagen_;
		}

		if (AppProperties.getOfflineSettings().offlineSavingEnabled()) {
			int mapResult = saveMapArea(details);
			if (mapResult != RESULT_DONE) {
				return mapResult;
			}
		}

		FavoritesAccess.IFavoritesManager favorites = FavoritesAccess.getManager(mActivity);
		for (DetailedTourOrPoi detail : details) {
			favorites.addToMemo(detail);
		}
		ArrayList<TourOrPoi> saved = new ArrayList<TourOrPoi>(Arrays.asList(objects));
		saved.addAll(details);
		api.addToSaveOfflineSet(saved);
		return RESULT_DONE;
	}

	/**
	 * The details of the objects: those given with their details as they are, the others from
	 * the web. Null when one of them could not be loaded.
	 */
	private List<DetailedTourOrPoi> loadDetails(OAApiV1 api, TourOrPoi[] objects) {
		List<DetailedTourOrPoi> details = new ArrayList<DetailedTourOrPoi>();
		StringBuilder ids = new StringBuilder();
		int toLoad = 0;
		for (TourOrPoi object : objects) {
			if (object instanceof DetailedTourOrPoi) {
				details.add((DetailedTourOrPoi) object);
			} else {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(object.getId());
				toLoad++;
			}
		}
		if (toLoad > 0) {
			Set<DetailedTourOrPoi> loaded = api.receiveDetailedTourOrPoisFromWeb(ids.toString());
			if (loaded.size() < toLoad) {
				return null;
			}
			details.addAll(loaded);
		}
		return details;
	}

	/** The points of interest a tour links to are shown with it, so they are kept too. */
	private void cacheLinkedPois(OAApiV1 api, List<DetailedTourOrPoi> details) {
		StringBuilder ids = new StringBuilder();
		for (DetailedTourOrPoi detail : details) {
			if (detail.getPois() != null && detail.getPois().getPoiIds() != null) {
				for (String id : detail.getPois().getPoiIds()) {
					if (ids.length() > 0) {
						ids.append(',');
					}
					ids.append(id);
				}
			}
		}
		if (ids.length() > 0) {
			api.cacheDetailedGsonsToInternalStorage(api.receiveDetailedTourOrPoisFromWeb(ids.toString()));
		}
	}

	/**
	 * Stores the images as the gallery and the full screen view ask for them. An image that
	 * cannot be loaded is left out: the object is still worth having offline.
	 */
	private void saveImages(List<DetailedTourOrPoi> details) {
		int thumbnailSize = mActivity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		File cacheDir = ImageLoaderManager.getImageLoaderCacheDir(mActivity);
		for (DetailedTourOrPoi detail : details) {
			List<String> ids = new ArrayList<String>();
			if (detail.getImageid() != null) {
				ids.add(detail.getImageid());
			}
			if (detail.getImages() != null && detail.getImages().getImage() != null) {
				for (Images.Image image : detail.getImages().getImage()) {
					ids.add(image.getId());
				}
			}
			for (String id : ids) {
				if (isCancelled()) {
					return;
				}
				saveImage(new ImageLoaderManager.ImageToLoad(id, thumbnailSize), cacheDir);
				saveImage(new ImageLoaderManager.ImageToLoad(id, 1024, 0, false), cacheDir);
			}
		}
	}

	private void saveImage(ImageLoaderManager.ImageToLoad image, File cacheDir) {
		File file = new File(cacheDir, image.getFilename());
		if (file.exists()) {
			return;
		}
		File part = new File(cacheDir, image.getFilename() + ".part");
		try {
			HttpResponse response = MyApplication.getHttpClient().execute(new HttpGet(image.getUrl()));
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return;
			}
			InputStream in = entity.getContent();
			try {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return;
				}
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
				part.renameTo(file);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			part.delete();
		}
	}

	private int saveMapArea(List<DetailedTourOrPoi> details) {
		mMapSaver = new MapSaver(mActivity);
		if (!mMapSaver.hasDatabase()) {
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}
		List<MapLayer> layers = MapLayerContainer.instance().getLayersForMapSaving();
		for (DetailedTourOrPoi detail : details) {
			double[] area = getArea(detail);
			if (area != null) {
				mMapSaver.addArea(layers, area[0], area[1], area[2], area[3]);
			}
		}
		if (!mMapSaver.canSaveTiles()) {
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		}
		mBytesToLoad = mMapSaver.getBytesToLoad();
		if (!new OfflineManager(mActivity).allowMapSaving(mBytesToLoad)) {
			return R.string.Maximale_Offline_Speichermenge_erreicht_;
		}
		mProgressDialog.setBytesToLoad(mBytesToLoad);
		mMapSaver.saveTiles(this);
		mMapSaver.closeDatabaseConnection();
		mMapSaver = null;
		return isCancelled() ? R.string.Download_fehlgeschlagen_ : RESULT_DONE;
	}

	/**
	 * North, west, east and south of the object's way ("lon,lat[,alt] lon,lat[,alt] ...") or of
	 * its position, with a margin; null when it has neither.
	 */
	private static double[] getArea(DetailedTourOrPoi detail) {
		double north = -90, south = 90, west = 180, east = -180;
		boolean found = false;
		if (detail.hasGeometry()) {
			for (String point : detail.getGeometry().trim().split("\\s+")) {
				String[] values = point.split(",");
				if (values.length < 2) {
					continue;
				}
				try {
					double lon = Double.parseDouble(values[0]);
					double lat = Double.parseDouble(values[1]);
					north = Math.max(north, lat);
					south = Math.min(south, lat);
					east = Math.max(east, lon);
					west = Math.min(west, lon);
					found = true;
				} catch (NumberFormatException e) {
					// a broken point is left out
				}
			}
		}
		if (!found && detail.hasGeolocation()) {
			north = south = detail.getLatitude();
			east = west = detail.getLongitude();
			found = true;
		}
		if (!found) {
			return null;
		}
		return new double[] { north + AREA_MARGIN, west - AREA_MARGIN, east + AREA_MARGIN, south - AREA_MARGIN };
	}

	public void onTileLoaded(TileInfo tileInfo, int numberSaved, int numberRemaining) {
		publishTiles(numberSaved, numberRemaining);
	}

	public void onTileAlreadyPresent(TileInfo tileInfo, int numberTotal, int numberRemaining) {
		publishTiles(numberTotal, numberRemaining);
	}

	public boolean shouldCancel() {
		return isCancelled();
	}

	private void publishTiles(int handled, int remaining) {
		int total = handled + remaining;
		if (total > 0) {
			publishProgress(mBytesToLoad * handled / total);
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
			if (mListener != null) {
				mListener.onSavingFinished();
			}
		} else {
			if (!mActivity.isFinishing()) {
				new AlertDialog.Builder(mActivity).setTitle(R.string.Hinweis).setMessage(result).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
			}
			if (mListener != null) {
				mListener.onSavingFailed(result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		dismissProgress();
		if (mListener != null) {
			mListener.onSavingCanceled();
		}
	}

	private void dismissProgress() {
		if (mMapSaver != null) {
			mMapSaver.closeDatabaseConnection();
			mMapSaver = null;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
