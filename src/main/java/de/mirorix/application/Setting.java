/*
 * Gives typed access to the user's settings, all kept in one private SharedPreferences file. Each
 * static accessor returns a new group object over that file, and the groups share nothing but the
 * file. Keys are kept apart by a prefix per group: app_, dialog_, map_, mapdialog_ and offline_.
 * Every setter commits at once, and every getter returns its default until its key has been
 * written.
 */
package de.mirorix.application;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.TreeType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's persisted settings, in groups, kept in the SharedPreferences "settings".
 */
public class Setting {

	/**
	 * Values stored under one file name are not read under another, so changing this name would
	 * make every setting start from its default.
	 */
	private static final String PREFERENCES_NAME = "settings";

	/** The update check runs at most once a day. */
	private static final long UPDATE_CHECK_INTERVAL = 24L * 60 * 60 * 1000;

	/** A category is checked for deleted objects at most once a day. */
	private static final long DELETED_OBJECTS_CHECK_INTERVAL = 24L * 60 * 60 * 1000;

	/**
	 * The preferences are fetched through the application context on each call, so the groups can
	 * be used without an activity.
	 */
	private static SharedPreferences getPreferences() {
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static AppSetting app() {
		return new AppSetting(getPreferences());
	}

	public static DialogSetting dialogs() {
		return new DialogSetting(getPreferences());
	}

	public static MapSetting map() {
		return new MapSetting(getPreferences());
	}

	public static MapDialogSetting mapDialogs() {
		return new MapDialogSetting(getPreferences());
	}

	public static OfflineSetting offline() {
		return new OfflineSetting(getPreferences());
	}

	/**
	 * Each tree type keeps its own what-where filter.
	 */
	public static UserWWFilterSetting wwFilter(TreeType treeType) {
		return new UserWWFilterSetting(getPreferences(), treeType);
	}

	/**
	 * Base of the groups: it holds the preferences and the write helpers.
	 */
	private static class Group {
		protected final SharedPreferences mPreferences;

		Group(SharedPreferences preferences) {
			mPreferences = preferences;
		}

		protected void putBoolean(String key, boolean value) {
			// commit writes synchronously before returning. Each helper opens its own editor, so
			// two puts are two separate writes.
			mPreferences.edit().putBoolean(key, value).commit();
		}

		protected void putLong(String key, long value) {
			mPreferences.edit().putLong(key, value).commit();
		}

		protected void putString(String key, String value) {
			// A null value removes the key, so a getter with a null default returns null again.
			if (value == null) {
				mPreferences.edit().remove(key).commit();
			} else {
				mPreferences.edit().putString(key, value).commit();
			}
		}
	}

	public static class AppSetting extends Group {

		AppSetting(SharedPreferences preferences) {
			super(preferences);
		}

		/** True until the first start has been handled. */
		public boolean isVirgin() {
			// The default of true makes a fresh install count as a first start.
			return mPreferences.getBoolean("app_virgin", true);
		}

		public void setIsVirgin(boolean virgin) {
			putBoolean("app_virgin", virgin);
		}

		public long getLastUpdateTime() {
			return mPreferences.getLong("app_last_update_time", 0);
		}

		public void setLastUpdateTime(long time) {
			putLong("app_last_update_time", time);
		}

		/** The version code whose data is in place; 0 before the first start. */
		public int getVersionCode() {
			return mPreferences.getInt("app_version_code", 0);
		}

		public void setVersionCode(int versionCode) {
			// Group has no int helper, so this setter commits directly.
			mPreferences.edit().putInt("app_version_code", versionCode).commit();
		}

		public boolean updateCheckAllowed() {
			return mPreferences.getBoolean("app_update_check_allowed", true);
		}

		public void setUpdateCheckAllowed(boolean allowed) {
			putBoolean("app_update_check_allowed", allowed);
		}

		public boolean timeToUpdate() {
			// With no check stored, the last check reads as 0 and a check is due. A check stored
			// 86,340,000 ms ago (one minute short of a day) gives false. If the clock is earlier
			// than the stored time, the difference is negative and the result is false.
			return System.currentTimeMillis() - mPreferences.getLong("app_last_update_check", 0) > UPDATE_CHECK_INTERVAL;
		}

		public void setLastTimeOfUpdateCheck(long time) {
			putLong("app_last_update_check", time);
		}

		/** True when the category has not been checked for deleted objects within the interval. */
		public boolean checkForDeletedObjects(String categoryId, TreeType treeType) {
			// The key is per tree type and category: category "123" under a tree type named TOPTIP
			// gives "app_deleted_objects_check_TOPTIP_123".
			long lastCheck = mPreferences.getLong(getDeletedObjectsKey(categoryId, treeType), 0);
			return System.currentTimeMillis() - lastCheck > DELETED_OBJECTS_CHECK_INTERVAL;
		}

		public void setCheckedForDeletedObjects(String categoryId, TreeType treeType) {
			// Stores the current time, so checkForDeletedObjects returns false for this pair until
			// the interval has passed.
			putLong(getDeletedObjectsKey(categoryId, treeType), System.currentTimeMillis());
		}

		private static String getDeletedObjectsKey(String categoryId, TreeType treeType) {
			return "app_deleted_objects_check_" + treeType.name() + "_" + categoryId;
		}
	}

	public static class DialogSetting extends Group {

		DialogSetting(SharedPreferences preferences) {
			super(preferences);
		}

		public boolean showAppIntroDialog() {
			return mPreferences.getBoolean("dialog_app_intro", true);
		}

		public void setShowAppIntroDialog(boolean show) {
			putBoolean("dialog_app_intro", show);
		}

		public boolean showReloadMapTilesRecommendation() {
			return mPreferences.getBoolean("dialog_reload_map_tiles", true);
		}

		public void setShowReloadMapTilesRecommendation(boolean show) {
			putBoolean("dialog_reload_map_tiles", show);
		}

		public boolean showDownloadAdditionalMediaDialog() {
			return mPreferences.getBoolean("dialog_download_media", true);
		}

		public void setShowDownloadAdditionalMediaDialog(boolean show) {
			putBoolean("dialog_download_media", show);
		}

		public void setDownloadLater(boolean later) {
			putBoolean("dialog_download_later", later);
		}

		/** The number of media files a paused download has already saved. */
		public int getDownloadPosition() {
			return mPreferences.getInt("dialog_download_position", 0);
		}

		public void setDownloadPosition(int position) {
			mPreferences.edit().putInt("dialog_download_position", position).commit();
		}

		public void clearDownloadPosition() {
			// Removing the key makes getDownloadPosition return 0 again, so downloadPaused becomes
			// false.
			mPreferences.edit().remove("dialog_download_position").commit();
		}

		/** A download that stopped part way can be continued. */
		public boolean downloadPaused() {
			return getDownloadPosition() > 0;
		}
	}

	public static class MapSetting extends Group {

		MapSetting(SharedPreferences preferences) {
			super(preferences);
		}

		/** Offline mode: only Wi-Fi counts as online. */
		public boolean offlineModeEnabled() {
			// Off unless the user has turned it on.
			return mPreferences.getBoolean("map_offline_mode", false);
		}

		public void setOfflineModeEnabled(boolean enabled) {
			putBoolean("map_offline_mode", enabled);
		}

		public boolean showAdditionalMapContent() {
			return mPreferences.getBoolean("map_additional_content", true);
		}

		public void setShowAdditionalMapContent(boolean show) {
			putBoolean("map_additional_content", show);
		}

		/** Null when no layer has been chosen yet. */
		public MapLayerType getSelectedMapLayer() {
			String name = mPreferences.getString("map_selected_layer", null);
			try {
				// A stored name that matches no MapLayerType constant gives null, the same as no
				// choice, instead of throwing.
				return name == null ? null : MapLayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public void setSelectedMapLayer(MapLayerType layerType) {
			// Passing null removes the key through putString.
			putString("map_selected_layer", layerType == null ? null : layerType.name());
		}

		public boolean getSubLayerState(MapLayerType parent, MapLayerType subLayer, boolean defaultState) {
			// defaultState applies until the user toggles this pair. Keys are per parent and
			// sublayer, so the same sublayer under two parents keeps two states.
			return mPreferences.getBoolean(getSubLayerKey(parent, subLayer), defaultState);
		}

		public void setSubLayerState(MapLayerType parent, MapLayerType subLayer, boolean selected) {
			putBoolean(getSubLayerKey(parent, subLayer), selected);
		}

		private static String getSubLayerKey(MapLayerType parent, MapLayerType subLayer) {
			return "map_sublayer_" + parent.name() + "_" + subLayer.name();
		}
	}

	public static class MapDialogSetting extends Group {

		MapDialogSetting(SharedPreferences preferences) {
			super(preferences);
		}

		public boolean displayTourPlannerManual() {
			return mPreferences.getBoolean("mapdialog_tourplanner_manual", true);
		}

		public void setDisplayTourPlannerManual(boolean display) {
			putBoolean("mapdialog_tourplanner_manual", display);
		}

		public boolean displayLocationManual() {
			return mPreferences.getBoolean("mapdialog_location_manual", true);
		}

		public void setDisplayLocationManual(boolean display) {
			putBoolean("mapdialog_location_manual", display);
		}
	}

	public static class OfflineSetting extends Group {

		/** Separates the recent manual directories in their stored string. */
		private static final String SEPARATOR = "\n";

		OfflineSetting(SharedPreferences preferences) {
			super(preferences);
		}

		/** Null when no directory has been picked. */
		public String getManualDirectory() {
			return mPreferences.getString("offline_manual_directory", null);
		}

		/**
		 * The picked directory becomes the one in use and joins the recent directories.
		 */
		public void setManualDirectory(String directory) {
			// A null directory removes the stored one, and the use flag and the recent list are
			// left as they are.
			putString("offline_manual_directory", directory);
			if (directory != null) {
				setUseManualDirectory(true);
				// The LinkedHashSet keeps the first position and drops duplicates. With "a" and
				// "b" stored, picking "a" leaves "a\nb", and picking "c" stores "a\nb\nc".
				Set<String> recent = getRecentManualDirectories();
				recent.add(directory);
				StringBuilder joined = new StringBuilder();
				for (String recentDirectory : recent) {
					if (joined.length() > 0) {
						joined.append(SEPARATOR);
					}
					joined.append(recentDirectory);
				}
				// The whole list is rewritten each time; it is never empty here, because it holds
				// at least the new directory.
				putString("offline_recent_manual_directories", joined.toString());
			}
		}

		/** Every directory picked so far, in the order they were first picked. */
		public Set<String> getRecentManualDirectories() {
			// Each call builds a new set, so changes the caller makes to it are not stored.
			Set<String> recent = new LinkedHashSet<String>();
			String joined = mPreferences.getString("offline_recent_manual_directories", null);
			if (joined != null && joined.length() > 0) {
				// Splitting on the separator rebuilds the list in stored order; a missing or empty
				// value gives an empty set.
				Collections.addAll(recent, joined.split(SEPARATOR));
			}
			return recent;
		}

		public boolean useManualDirectory() {
			// Off by default, and setManualDirectory turns it on.
			return mPreferences.getBoolean("offline_use_manual_directory", false);
		}

		public void setUseManualDirectory(boolean use) {
			putBoolean("offline_use_manual_directory", use);
		}

		public boolean useAdditionalSdCard() {
			return mPreferences.getBoolean("offline_use_additional_sdcard", false);
		}

		public void setUseAdditionalSdCard(boolean use) {
			putBoolean("offline_use_additional_sdcard", use);
		}

		/** Null when no card path was picked, meaning the first card found. */
		public String getAdditionalSdDirectory() {
			// The string is stored as given, and null removes it.
			return mPreferences.getString("offline_additional_sd_directory", null);
		}

		public void setAdditionalSdDirectory(String directory) {
			putString("offline_additional_sd_directory", directory);
		}
	}
}
