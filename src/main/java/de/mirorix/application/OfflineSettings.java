/*
 * Offline-related settings. Feature flags are read lazily from boolean resources and cached in
 * nullable fields. The storage limits are fixed values. isInOfflineMode is computed fresh on every
 * call from the map setting and the current network state.
 */
package de.mirorix.application;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.NetworkUtils;

public class OfflineSettings extends PropertyLoader implements IOfflineSettings {

	private Boolean mIncludeOfflineFunctionality = null;
	private Boolean mLimitedOfflineFunctionality = null;
	private Boolean mAllowMultipleOfflineMapDirectories = null;
	private Boolean mEnableSwissTopoOfflineSaving = null;
	private Boolean mSwissTopoOfflineDualDownloadMode = null;

	public OfflineSettings() {
	}

	@Override
	public boolean isInOfflineMode() {
		// The starting assumption is offline. With the map's offline mode enabled, only Wi-Fi
		// counts as online; otherwise any network does. For example, offline mode on with only
		// mobile data gives true.
		boolean offline = true;

		if (Setting.map().offlineModeEnabled()) {
			if (NetworkUtils.isWifiAvailable())
				offline = false;
		} else {
			if (NetworkUtils.isNetworkAvailable())
				offline = false;
		}
		return offline;
	}

	@Override
	public boolean offlineSavingEnabled() {
		if (mIncludeOfflineFunctionality == null) {
			mIncludeOfflineFunctionality = getBoolean(R.bool.include_offline_functionality);
		}
		// Saving is enabled by either the full flag or the limited flag. The limited flag is only
		// read when the full flag is false.
		return mIncludeOfflineFunctionality || limitedMapOfflineSavingEnabled();
	}

	@Override
	public boolean limitedMapOfflineSavingEnabled() {
		if (mLimitedOfflineFunctionality == null) {
			mLimitedOfflineFunctionality = getBoolean(R.bool.limited_offline_functionality);
		}
		return mLimitedOfflineFunctionality;
	}

	@Override
	public long getMaximumMapStorageCapacity() {
		// The limit is 500 MiB, which is 524,288,000 bytes. That product fits in int and is
		// widened to long on return.
		return 500 * 1024 * 1024;
	}

	@Override
	public long getMaximumMapStorageCapacityTolerance() {
		// The tolerance is 100 MiB, which is 104,857,600 bytes, computed the same way.
		return 100 * 1024 * 1024;
	}

	@Override
	public boolean multipleOfflineMapDirectoriesEnabled() {
		if (mAllowMultipleOfflineMapDirectories == null) {
			mAllowMultipleOfflineMapDirectories = getBoolean(R.bool.allow_multiple_offline_map_directories);
		}
		return mAllowMultipleOfflineMapDirectories;
	}

	@Override
	public boolean swissTopoSavingEnabled() {
		if (mEnableSwissTopoOfflineSaving == null) {
			mEnableSwissTopoOfflineSaving = getBoolean(R.bool.EnableSwissTopoOfflineSaving);
		}
		return mEnableSwissTopoOfflineSaving;
	}

	@Override
	public boolean swissTopoDualDownloadMode() {
		if (mSwissTopoOfflineDualDownloadMode == null) {
			mSwissTopoOfflineDualDownloadMode = getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);
		}
		return mSwissTopoOfflineDualDownloadMode;
	}
}
