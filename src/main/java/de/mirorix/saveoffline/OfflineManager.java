/*
 * Manages where offline map tiles are stored and what stored data can be removed. It builds
 * NamedItem lists of storage choices from the current settings, turns a picked item back into
 * Setting.offline() changes, and describes the map tile databases and app media folders as
 * FileDescription trees for size checks and deletion. The storage quota check reuses the map tree
 * and so scans every location. Deletion is handed to a background task. SdcardHelper is refreshed
 * before each tree is built.
 */
package de.mirorix.saveoffline;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.IOfflineSettings;
import de.mirorix.application.Setting;
import de.mirorix.bundles.NamedItem;

import java.io.File;
import java.util.Set;

public class OfflineManager {

    /**
     * The fixed ids are negative, so they never collide with the root id 0 or the recent-directory
     * ids, which count up from 1; setMapDirectory dispatches on them.
     */
    public static final int KEY_INTERNAL_STORAGE = -1, KEY_EXTERNAL_STORAGE = -2, KEY_MANUAL_DIRECTORY = -3, KEY_SELECT_DIRECTORY = -4;

    private Context mContext;

    private SdcardHelper mSdcardHelper;

    private IOfflineSettings mOfflineSettings;

    public OfflineManager(Context context) {
        mContext = context;
        mSdcardHelper = SdcardHelper.instance();
        mOfflineSettings = AppProperties.getOfflineSettings();
    }

    public boolean additionalSdcardAvailable() {
        return mSdcardHelper.hasAdditionalSdcard();
    }

    /**
     * With limited saving enabled, the storage in use is the size of every tile database in the
     * map tree. Saving is refused once the limit is already passed; otherwise it is allowed while
     * the overshoot stays under the tolerance. With capacity 100, 90 stored and tolerance 5,
     * loading 14 leaves -4 and is allowed, while loading 15 leaves -5 and is refused.
     */
    public boolean allowMapSaving(long bytesToLoad) {
        if (mOfflineSettings.limitedMapOfflineSavingEnabled()) {
            // compute the storage usage by scanning the map directories
            long storedMapBytes = loadMapFiles().getFilesSize(null);
            long remainingStorage = mOfflineSettings.getMaximumMapStorageCapacity() - storedMapBytes;
            // the maximum storage may already be exceeded:
            if (remainingStorage < 0) {
                return false;
            }
            return (remainingStorage - bytesToLoad) > -mOfflineSettings.getMaximumMapStorageCapacityTolerance();
        }
        return true;
    }

    /**
     * Item order: internal storage, external storage if an additional sdcard exists, the current
     * manual directory, recent manual directories other than the current one when several
     * directories are allowed, and a closing add-directory entry.
     */
    public NamedItem getMapDirectoryEntries() {
        NamedItem result = new NamedItem(0, "root");
        result.addChild(new NamedItem(KEY_INTERNAL_STORAGE, mContext.getString(R.string.Interner_Speicher)));
        if (additionalSdcardAvailable()) {
            result.addChild(new NamedItem(KEY_EXTERNAL_STORAGE, mContext.getString(R.string.Externer_Speicher)));
        }
        String currentDirectory = Setting.offline().getManualDirectory();
        if (currentDirectory != null) {
            result.addChild(new NamedItem(KEY_MANUAL_DIRECTORY, currentDirectory));
        }
        if (mOfflineSettings.multipleOfflineMapDirectoriesEnabled()) {
            Set<String> manualDirectories = Setting.offline().getRecentManualDirectories();
            int index = 1;
            for (String manualDir : manualDirectories) {
                if (currentDirectory == null || !currentDirectory.equals(manualDir)) {
                    result.addChild(new NamedItem(index++, manualDir));
                }
            }
        }
        // With several directories allowed, the last item always offers adding one; otherwise an
        // other-directory item appears only while no recent directories are stored.
        if (mOfflineSettings.multipleOfflineMapDirectoriesEnabled()) {
            result.addChild(new NamedItem(KEY_SELECT_DIRECTORY, mContext.getString(R.string.Verzeichnis_hinzufuegen) + " ..."));
        }
        else if (Setting.offline().getRecentManualDirectories().size() == 0) {
            result.addChild(new NamedItem(KEY_SELECT_DIRECTORY, mContext.getString(R.string.Anderes_Verzeichnis) + " ..."));
        }
        return result;
    }

    /**
     * Lists the readable additional sdcard paths.
     */
    public NamedItem getAdditionalSdcardPathEntries() {
        NamedItem result = new NamedItem(0, "root");
        int index = 0;
        for (String entry : mSdcardHelper.getReadableAdditionalSdcardPaths()) {
            result.addChild(new NamedItem(index++, entry));
        }
        return result;
    }

    /**
     * Saves the selected map directory entry. If the selection is a directory and not the "add directory" item, returns true, otherwise
     * returns false as the "select directory" request has to be handled separately.
     */
    public boolean setMapDirectory(NamedItem selection) {
        // The default branch handles recent directories, ids 1 and up; it stores only the manual
        // directory name and leaves the use-manual flag unchanged.
        boolean allowed = true;
        switch (selection.getId()) {
        case KEY_INTERNAL_STORAGE:
            Setting.offline().setUseManualDirectory(false);
            Setting.offline().setUseAdditionalSdCard(false);
            break;
        case KEY_EXTERNAL_STORAGE:
            Setting.offline().setUseManualDirectory(false);
            Setting.offline().setUseAdditionalSdCard(true);
            break;
        case KEY_MANUAL_DIRECTORY:
            Setting.offline().setUseManualDirectory(true);
            break;
        case KEY_SELECT_DIRECTORY:
            allowed = false;
            break;
        default:
            // a manually added directory is selected - it becomes the current manually selected directory
            Setting.offline().setManualDirectory(selection.getName());
        }
        return allowed;
    }

    /**
     * The manual directory takes precedence over the sdcard flag, and internal storage is the
     * fallback when neither is set.
     */
    public String getSelectedMapDirectoryName() {
        String selectedDirectory;
        if (Setting.offline().useManualDirectory()) {
            selectedDirectory = Setting.offline().getManualDirectory();
        }
        else if (Setting.offline().useAdditionalSdCard()) {
            selectedDirectory = mContext.getString(R.string.Externer_Speicher);
            String additionalPath = Setting.offline().getAdditionalSdDirectory();
            if (additionalPath != null) {
                // append the selected additional sd card path to the display name
                selectedDirectory = selectedDirectory.concat(" (" + additionalPath + ")");
            }
        }
        else {
            selectedDirectory = mContext.getString(R.string.Interner_Speicher);
        }
        return selectedDirectory;
    }

    /**
     * The tree holds internal storage first, then an external group with one child per readable
     * sdcard path, then each recent manual directory directly under the root with no caption. Each
     * leaf is given only the tile database and journal names, so getFilesSize over the tree covers
     * map data only.
     */
    public FileDescription loadMapFiles() {
        mSdcardHelper.refresh();

        FileDescription allMapFiles = new FileDescription();
        allMapFiles.setCaption(mContext.getString(R.string.Offline_Karten));

        FileDescription internalMapFiles = createMapFileDescription(mSdcardHelper.getInternalMapDataFolder().getAbsolutePath());
        internalMapFiles.setCaption(mContext.getString(R.string.Interner_Speicher));
        allMapFiles.addFileDescription(internalMapFiles);

        if (this.additionalSdcardAvailable()) {
            FileDescription allExternalMapFiles = new FileDescription();
            allExternalMapFiles.setCaption(mContext.getString(R.string.Externer_Speicher));

            for (String readablePath : mSdcardHelper.getReadableAdditionalSdcardPaths()) {
                FileDescription externalMapFiles = createMapFileDescription(new File(SdcardHelper.getFullAdditionalSdcardPath(readablePath)).getAbsolutePath());
                externalMapFiles.setCaption(readablePath);
                allExternalMapFiles.addFileDescription(externalMapFiles);
            }
            allMapFiles.addFileDescription(allExternalMapFiles);
        }

        // list manual directories
        Set<String> manualDirectories = Setting.offline().getRecentManualDirectories();
        if (manualDirectories.size() > 0) {
            for (String manualDir : manualDirectories) {
                allMapFiles.addFileDescription(createMapFileDescription(manualDir));
            }
        }

        return allMapFiles;
    }

    public FileDescription loadMediaFiles() {
        mSdcardHelper.refresh();

        FileDescription appData = new FileDescription(mSdcardHelper.getSdDataFolder());
        appData.hide();
        // The tile database names are blacklisted in the data folder; loadMapFiles lists exactly
        // those names instead.
        appData.addToBlacklist("offline_tiles.sqlite", "offline_tiles.sqlite-journal");

        FileDescription appFiles = new FileDescription(mContext.getFilesDir());
        appFiles.hide();
        appFiles.addToBlacklist("oids-", "lastmodified-", "details-", "dynamicmenus-", "fav-");

        FileDescription appCache = new FileDescription(mContext.getCacheDir());
        appCache.hide();

        FileDescription mediaFiles = new FileDescription();
        mediaFiles.setCaption(mContext.getString(R.string.Bilder_und_Medieninhalte));

        mediaFiles.addFileDescription(appData);
        mediaFiles.addFileDescription(appFiles);
        mediaFiles.addFileDescription(appCache);

        // After media is deleted, the saved download position is cleared, the additional-media
        // prompt is enabled again, and the API's offline saved set is deleted.
        mediaFiles.setAfterDeletionAction(new FileDescription.AfterDeletionAction() {
            @Override
            public void executeAfterDeletion() {
                Setting.dialogs().clearDownloadPosition();

                // prompt user for download again
                Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);

                // clear the set of offline saved resources
                OAApiV1.instance(mContext).deleteSaveOfflineSet();
            }
        });
        return mediaFiles;
    }

    /**
     * Starts a new DeleteFilesTask through runOnThreadPool and returns without waiting; the
     * listener is passed to the task.
     */
    public void deleteFiles(DeleteFilesTask.FilesDeletedListener listener, FileDescription... files) {
        DeleteFilesTask task = new DeleteFilesTask(mContext, listener);
        task.runOnThreadPool(files);
    }

    private FileDescription createMapFileDescription(String directory) {
        FileDescription mapFiles = new FileDescription();
        mapFiles.setDirectory(directory);
        mapFiles.addFilenames("offline_tiles.sqlite", "offline_tiles.sqlite-journal");
        return mapFiles;
    }

}
