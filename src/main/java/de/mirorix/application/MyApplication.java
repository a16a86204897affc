package de.mirorix.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.saveoffline.FileDescription;

import java.io.File;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides static access to the application context and resources, which is
 * stored when the application is created.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate. Every static helper here dereferences it, so calling them before onCreate
	 * throws NullPointerException.
	 */
	private static Context context;

	public void onCreate() {
		super.onCreate();
		// Set context for easy access in static methods
		context = getApplicationContext();

		// check if application has been updated
		checkIfUpdated();
	}

	/**
	 * An installed versionCode above the stored one counts as an update. Equal or lower codes
	 * leave the files alone.
	 */
	private void checkIfUpdated() {
		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int versionCode = packageInfo.versionCode;
			
			if (versionCode > Setting.app().getVersionCode()) {

				Log.d("MyApplication", "app was updated, clearing update-data to use new assets instead");

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						// clear the cached lists and trees, so that the new assets answer instead; files
						// starting with the blacklisted prefixes (memo list, details, dynamic menus,
						// favourites) are kept:
						FileDescription file = new FileDescription(getFilesDir());

						file.addToBlacklist("oids-merkzettel", "details-", "dynamicmenus-", "fav-");
						file.deleteFiles();

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Stored only after the deletion has finished, on the main thread. If the
						// process dies before this point, the cleanup runs again on the next
						// start.
						Setting.app().setVersionCode(versionCode);
						Log.d("MyApplication", "cleared update-data and stored new version code: " + versionCode);
					}
				}.execute();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Context getAppContext() {
		return MyApplication.context;
	}

	public static Resources getAppResources() {
		return MyApplication.context.getResources();
	}

	public static String getStringValue(int resId) {
		return context.getString(resId);
	}

	public static int getIntValue(int resId) {
		return context.getResources().getInteger(resId);
	}

	/**
	 * Gives a reference to the '[save_directory_name] Tracks' folder in the
	 * root of the external storage
	 * 
	 * @return A File object representing the directory
	 */
	public static File getTracksDirectory() {
		final String saveDirectoryName = context.getResources().getString(R.string.save_directory_name);
		// Example: save_directory_name "Foo" gives "<external storage>/Foo Tracks". Unlike
		// prepare(), this neither creates the directory nor checks the mount state.
		return new File(Environment.getExternalStorageDirectory(), saveDirectoryName + " Tracks");
	}

	public static File getCacheDirectory(Context context) {
		// The external AlpRegio folder is preferred. The internal cache is used only when external
		// storage is not mounted and a context is given. With a null context the result can be
		// null.
		File cacheFolder = getAlpRegioCacheDirectory();
		// Last Resort
		if (cacheFolder == null && context != null) {
			cacheFolder = context.getCacheDir();
			if (!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}
		}
		return cacheFolder;
	}

	/**
	 * Gives a reference to the 'AlpRegio' folder in the root of the external
	 * storage, creating it if needed
	 * 
	 * @return A File object representing the directory, or null if the
	 *         external storage is not mounted
	 */
	public static File getAlpRegioCacheDirectory() {
		return prepare(new File(Environment.getExternalStorageDirectory(), "AlpRegio"));
	}

	/**
	 * Gives a reference to the app's external files folder, creating it if
	 * needed
	 * 
	 * @return A File object representing the directory, or null if the
	 *         external storage is not mounted
	 */
	public static File getAppFilesDirectory() {
		// getExternalFilesDir may return null, and prepare() passes null through.
		return prepare(MyApplication.getAppContext().getExternalFilesDir(null));
	}

	public static DefaultHttpClient getHttpClient() {
		final DefaultHttpClient httpClient = new DefaultHttpClient();

		// setup credentials for test server
		if (AppProperties.getTestingServerData() != null) {
			// Testing server data is split as "host/user/password": index 0 is the host, 1 the
			// user, 2 the password. Fewer than three segments throw
			// ArrayIndexOutOfBoundsException.
			final String[] dataArray = AppProperties.getTestingServerData().split("/");
			// A null host with ANY_PORT makes the credentials apply to every host and port this
			// client contacts.
			final AuthScope authScope = new AuthScope(null, AuthScope.ANY_PORT);
			final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(dataArray[1], dataArray[2]);
			httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
		}

		return httpClient;
	}

	public static String getProjectHostUrl() {
		return getApiHostUrl() + "project/";
	}

	public static String getRegionHostUrl() {
		return getApiHostUrl() + "region/";
	}

	public static String getApiHostUrl() {
		return "http://" + getApiBaseHost() + "/api/";
	}

	public static String getSecureApiHostUrl() {
		return "https://" + getApiBaseHost() + "/api/";
	}

	public static String getPdfHostUrl() {
		return "http://" + getApiBaseHost() + "/itextpdf2/";
	}

	public static String getImageUrl() {
		// In production, images come from a fixed static host. With testing data they come from
		// the testing host.
		return AppProperties.getTestingServerData() == null ? "http://img.oastatic.com/img/" : "http://" + getApiBaseHost() + "/img/";
	}

	public static String getApiBaseHost() {
		// Only the first segment of the testing server data is the host. The rest holds
		// credentials.
		return AppProperties.getTestingServerData() == null ? "www.outdooractive.com" : AppProperties.getTestingServerData().split("/")[0];
	}

	/**
	 * Returns null when external storage is not mounted. The result of mkdirs is not checked, so a
	 * non-null result is a path, not proof that the directory exists.
	 */
	private static File prepare(File requestedDirectory) {
		final boolean sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!sdCardMounted) {
			requestedDirectory = null;
		}

		// Create directory if it doesn't exist yet
		if (requestedDirectory != null && !requestedDirectory.exists()) {
			requestedDirectory.mkdirs();
		}

		return requestedDirectory;
	}
}
