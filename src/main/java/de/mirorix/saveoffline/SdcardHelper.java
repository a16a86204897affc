/*
 * Finds the storage locations for offline map data and reports their free space. It is a lazily
 * created singleton. refresh rebuilds the mount lists from the output of the shell command mount,
 * and from API 19 on it also adds entries from the /storage folder. getMapDataDirectory picks the
 * manual directory setting first, then an additional SD card, then the internal folder when
 * external storage is mounted, and returns null if none applies. Every check for the additional
 * card calls refresh again, so the lists are rebuilt on each directory or free-space query.
 */
package de.mirorix.saveoffline;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for Sdcard related stuff
 * 
 */
public class SdcardHelper {

	/**
	 * Created on the first instance() call; the constructor fills the mount lists once.
	 */
	private static SdcardHelper unique = null;
	private List<String> mInternalMounts = new ArrayList<String>();
	private List<String> mExternalMounts = new ArrayList<String>();

	public static SdcardHelper instance() {
		if (unique == null) {
			unique = new SdcardHelper();
		}
		return unique;
	}

	private SdcardHelper() {
		refresh();
	}

	public void refresh() {
		mInternalMounts.clear();
		mExternalMounts.clear(); // allows mounts to be collected again
		String line;
		BufferedReader br;
		Runtime runtime = Runtime.getRuntime();
		try {
			// Each output line is split on spaces and column 1 is taken as the mount point, e.g.
			// "/dev/block/vold/179:1 /mnt/extSdCard vfat rw" gives "/mnt/extSdCard", filed as
			// external because the line contains "fat".
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				if (line.contains("secure")) {
					continue;
				}
				if (line.contains("asec")) {
					continue;
				}
				// fat is tested before fuse, so a line containing both is handled only as fat and
				// ignored from API 19 on.
				if (line.contains("fat")){
					if (Build.VERSION.SDK_INT < 19) {
						// fat mounts are taken as external sdcards only before KitKat
						String[] columns = line.split(" ");
						if ((columns != null) && (columns.length > 1)) {
							File test = new File(columns[1]);
							Log.i(getClass(), "Found external mount: " + test.getPath() + " " + test.exists());
							// Only existing paths below /mnt or /storage are kept.
							if (test.exists() && (test.getPath().startsWith("/mnt") || test.getPath().startsWith("/storage"))) {
								mExternalMounts.add(columns[1]);
							}
						}
					}
				} else if (line.contains("fuse")) { 
					String[] columns = line.split(" ");
					if ((columns != null) && (columns.length > 1)) {
						File test = new File(columns[1]);
						Log.i(getClass(), "Found internal mount: " + test.getPath() + " " + test.exists());
						if (test.exists() && (test.getPath().startsWith("/mnt") || test.getPath().startsWith("/storage"))) {
							mInternalMounts.add(columns[1]);
						}
					}
				}
			}
			br.close();
			proc.destroy();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// from KitKat on, gather the sdcard mounts from the /storage folder
		if(Build.VERSION.SDK_INT >= 19){
			File file = new File("/storage/");
			if(file.isDirectory()){
				String[] mounts = file.list();
				if(mounts != null && mounts.length > 0){
					Log.i(getClass(), "found " + mounts.length + " storage directories" );
					for(int i=0; i < mounts.length; i++){
						if(mounts[i]==null){
							Log.i(getClass(), (i+1) + ". directory is null");
						} else {
							// skips sdcard0, emulated and usb mounts
							Log.i(getClass(), (i+1) +  ". directory: " + mounts[i]);
							File mount = new File(file, mounts[i]);
							if((mount.exists()) && (mount.isDirectory())){
								// Names are lower-cased first, so "USB1" is skipped like "usb1".
								String mountName = mount.getName().toLowerCase(Locale.GERMAN);
								if(!mountName.equals("sdcard0") && !mountName.equals("emulated") && !mountName.startsWith("usb")){
									Log.i(getClass(), "directory is ready for use");
									// For example, the entries "emulated", "sdcard0", "usb1" and
									// "extSdCard" add only "/storage/extSdCard".
									mExternalMounts.add(mount.getPath());
								}								
							}
						}
					}
				}
			}
		}
		Log.e(getClass(), "ExtStorageDir: " + Environment.getExternalStorageDirectory().getPath());	
	}

	public boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public File getSdDataFolder() {
		return MyApplication.getAlpRegioCacheDirectory();
	}

	/**
	 * Uses the app files directory when limited offline saving is enabled, and the cache directory
	 * otherwise.
	 */
	public File getInternalMapDataFolder() {
		return AppProperties.getOfflineSettings().limitedMapOfflineSavingEnabled() ? MyApplication.getAppFilesDirectory()
				: MyApplication.getAlpRegioCacheDirectory();
	}

	public File getMapDataDirectory() {
		File folder = null;
		if (usingManualPathForTileDatabase()) {
			folder = new File(Setting.offline().getManualDirectory());
		} else if (usingTileDatabaseOnExtSd()) {
			String externalPath = getFullAdditionalSdcardPath();
			if (externalPath != null) {
				folder = new File(externalPath);
			}
		} else if (isSdcardMounted()) {
			folder = getInternalMapDataFolder();
		}
		// A missing chosen folder is created before it is returned.
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	public float getAvailableBytesForMapSaving() {
		return usingTileDatabaseOnExtSd() ? bytesAvailableOnExtSdCard() : bytesAvailableOnSdCard();
	}

	public boolean hasAdditionalSdcard() {
		// Before API 19, if any collected mount equals the primary external storage path, the
		// method reports no additional card even when other mounts were found.
		if (Build.VERSION.SDK_INT < 19) {		
			String exDir = Environment.getExternalStorageDirectory().getPath();
			for (String exPath : mExternalMounts) {
				if (exPath.equals(exDir)) {
					return false; // the mount is the external storage directory itself
				}
			}
			if (mExternalMounts.size() > 0) {
				return true;
			}
			
		} else {
			if (mExternalMounts.size() > 0) {
				return true;
			}
		}
		
		return false;
	}

	public String getFullAdditionalSdcardPath() {
		String adSdcardPath;
		if (hasAdditionalSdcard()) {
			// The path stored in the settings wins; without one, the first collected mount is
			// used.
			String readablePath = Setting.offline().getAdditionalSdDirectory();
			if (readablePath == null) {
				readablePath = mExternalMounts.get(0);
			}
			adSdcardPath = getFullAdditionalSdcardPath(readablePath);
			File saveDirectory = new File(adSdcardPath);
			if (!saveDirectory.exists()) {
				saveDirectory.mkdirs();
			}
			// If plain mkdirs failed on API 19 or later, creation is retried through a MediaFile
			// built on the app's content resolver.
			if(Build.VERSION.SDK_INT >= 19 && !saveDirectory.exists()){ // from KitKat on, fall back to MediaFile
				MediaFile kitKatFile = new MediaFile(MyApplication.getAppContext().getContentResolver(), saveDirectory);
				try {
					Log.writeMessageToFile("creating " + adSdcardPath + " via MediaFile: ");
					kitKatFile.mkdir();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The caller gets null rather than a path whose folder could not be created.
			if (!saveDirectory.exists()) {
				adSdcardPath = null;
			}
		} else {
			adSdcardPath = null;
		}
		return adSdcardPath;
	}

	public List<String> getReadableAdditionalSdcardPaths() {
		return mExternalMounts;
	}

	/**
	 * For example, "/storage/extSdCard" becomes "/storage/extSdCard/Android/data/<package>/files"
	 * from API 19 on, and "/storage/extSdCard/AlpRegio" before that.
	 */
	public static String getFullAdditionalSdcardPath(String readablePath) {
		String theFullPath = readablePath;
		if (Build.VERSION.SDK_INT < 19) {
			theFullPath = theFullPath.concat("/").concat("AlpRegio");
		} else {
			theFullPath = theFullPath.concat("/Android/data/");
			theFullPath = theFullPath.concat(MyApplication.getAppContext().getPackageName()).concat("/files");
		}
		return theFullPath;
	}

	public float bytesAvailableOnSdCard() {
		return isSdcardMounted() ? getFreeBytes(Environment.getExternalStorageDirectory().getPath()) : 0;
	}

	public float bytesAvailableOnExtSdCard() {
		// getFullAdditionalSdcardPath can return null, in which case getFreeBytes returns 0.
		return hasAdditionalSdcard() ? getFreeBytes(getFullAdditionalSdcardPath()) : 0;
	}

	/**
	 * The manual path counts only if the setting is on, the path is non-null, and the folder
	 * exists after mkdirs and is readable and writable; otherwise the next choice in
	 * getMapDataDirectory applies.
	 */
	private static boolean usingManualPathForTileDatabase() {
		boolean isUsing = false;
		if (Setting.offline().useManualDirectory()) {
			String path = Setting.offline().getManualDirectory();
			if (path != null) {
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				if (folder.exists() && folder.isDirectory() && folder.canRead() && folder.canWrite()) {
					isUsing = true;
				}
			}
		}
		return isUsing;
	}

	/**
	 * The setting alone is not enough; a card must also be found in the freshly refreshed mount
	 * lists.
	 */
	private boolean usingTileDatabaseOnExtSd() {
		refresh(); // a sdcard could be reconnected
		return Setting.offline().useAdditionalSdCard() && hasAdditionalSdcard();
	}

	@SuppressWarnings("deprecation")
	private static long getFreeBytes(String path) {
		if (path == null) {
			return 0;
		}
		long bytes;
		StatFs stat = new StatFs(path);
		if (Build.VERSION.SDK_INT < 18) {
			// Below API 18 the block values are ints, so one is cast to long before multiplying:
			// 4096 × 1,000,000 is 4,096,000,000, which is above Integer.MAX_VALUE.
			bytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		} else {
			bytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		return bytes;
	}
}
