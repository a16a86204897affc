/*
 * Builds the settings screen, made of an optional offline-storage section and an optional
 * map-content section, each hidden when its app property is off. In the offline section, an
 * OfflineManager supplies the map-directory choices and the trees of stored media and map files.
 * Each tree is drawn as rows with sizes that fill in as they are computed. Choosing a directory
 * goes through a list dialog, an external-storage dialog or a directory-picker fragment, all of
 * which write to the offline settings and refresh the directory label. Deleting files goes through
 * one confirmation dialog and then rebuilds both file lists.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.bundles.NamedItem;
import de.mirorix.saveoffline.CalculateFilesizeTask;
import de.mirorix.saveoffline.DeleteFilesTask;
import de.mirorix.saveoffline.DirPickerDialogFragment;
import de.mirorix.saveoffline.FileDescription;
import de.mirorix.saveoffline.OfflineManager;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.views.KeyValueRowActionView;
import de.mirorix.views.SelectNamedItemDialog;
import de.mirorix.views.Switch;

public class SettingsActivity extends ActionBarActivity implements DirPickerDialogFragment.DirPickerDialogFragmentListener {
	private OfflineManager mOfflineManager;
	private LinearLayout mMediaFilesLayout;
	private LinearLayout mMapFilesLayout;
	private KeyValueRowActionView mMapDirectoryButton;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.activity_settings);
		setActionBarTitle(R.string.Einstellungen);

		// Every offline field is assigned only in this branch, so the helpers below that use them
		// are reached only when offline saving is enabled.
		if (AppProperties.getOfflineSettings().offlineSavingEnabled()) {
			final Switch offlineModeSwitch = (Switch) findViewById(R.id.settings_offline_mode_switch);
			// The switch is inverted: it shows checked when offline mode is off. For example,
			// offline mode enabled gives an unchecked switch, and checking it stores false.
			offlineModeSwitch.setChecked(!Setting.map().offlineModeEnabled());

			offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					Setting.map().setOfflineModeEnabled(!isChecked);
				}
			});

			mOfflineManager = new OfflineManager(this);
			mMapDirectoryButton = (KeyValueRowActionView) findViewById(R.id.settings_offline_map_directory);
			mMapDirectoryButton.setKeyText(mOfflineManager.getSelectedMapDirectoryName());
			mMapDirectoryButton.setValueInvisible();
			mMapDirectoryButton.setImage(R.drawable.ic_action_edit);
			mMapDirectoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectNamedItemDialog dialog = new SelectNamedItemDialog(SettingsActivity.this, R.string.Verzeichnis_waehlen);
					dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
						@Override
						public void onItemSelected(NamedItem item) {
							// The external-storage entry is resolved through a second dialog.
							// Every other entry is applied directly.
							if (item.getId() == OfflineManager.KEY_EXTERNAL_STORAGE) {
								showExternalStorageSelection();
							} else {
								// A false result means the entry could not be applied as a
								// directory, so the user picks a folder by hand instead.
								boolean setMapDirectory = mOfflineManager.setMapDirectory(item);

								if (setMapDirectory) {
									mMapDirectoryButton.setKeyText(mOfflineManager.getSelectedMapDirectoryName());
								} else {
									showDirectoryPicker();
								}
							}
						}
					});
					dialog.selectItem(mOfflineManager.getMapDirectoryEntries());
				}
			});

			mMediaFilesLayout = (LinearLayout) findViewById(R.id.settings_offline_media_files_layout);
			mMapFilesLayout = (LinearLayout) findViewById(R.id.settings_offline_map_files_layout);
			Button buttonDelete = (Button) findViewById(R.id.settings_offline_clear_all_button);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Clear-all hands both the media tree and the map tree to one confirmation
					// dialog.
					showDeleteFileDialog(mOfflineManager.loadMediaFiles(), mOfflineManager.loadMapFiles());
				}
			});
			updateMediaFilesView();
			updateMapFilesView();
		} else {
			LinearLayout offlineSettingsLayout = (LinearLayout) findViewById(R.id.settings_offline_layout);
			offlineSettingsLayout.setVisibility(View.GONE);
		}

		if (AppProperties.hasMapContentPanel()) {
			final Switch enableMapContentPanelSwitch = (Switch) findViewById(R.id.settings_map_content_show_additional_switch);
			enableMapContentPanelSwitch.setChecked(Setting.map().showAdditionalMapContent());

			enableMapContentPanelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					Setting.map().setShowAdditionalMapContent(isChecked);
				}
			});
		} else {
			LinearLayout mapContentLayout = (LinearLayout) findViewById(R.id.settings_map_content_layout);
			mapContentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by the directory picker. It stores the path as the manual directory, shows it as the
	 * label and rebuilds the map list, which depends on the chosen directory.
	 */
	@Override
	public void onDirectorySelected(String directory) {
		Setting.offline().setManualDirectory(directory);
		mMapDirectoryButton.setKeyText(directory);
		updateMapFilesView();
	}

	private void updateMediaFilesView() {
		// Clearing first keeps repeated refreshes, such as the one after a deletion, from stacking
		// duplicate rows.
		mMediaFilesLayout.removeAllViews();
		createAndAddFileDescriptionButtons(mMediaFilesLayout, mOfflineManager.loadMediaFiles(), false);
	}

	private void updateMapFilesView() {
		mMapFilesLayout.removeAllViews();
		createAndAddFileDescriptionButtons(mMapFilesLayout, mOfflineManager.loadMapFiles(), false);
	}

	/**
	 * Adds one row per description, recursing into the children. Children get their own rows only
	 * when more than one of them is visible. For example, a folder with three visible children
	 * becomes a header row plus three child rows, while a folder with one visible child collapses
	 * into a single deletable row. Only rows that are not expanded get the delete icon and click
	 * handler.
	 */
	private void createAndAddFileDescriptionButtons(final LinearLayout layout, final FileDescription description, final boolean hasParent) {
		KeyValueRowActionView keyValueActionView = new KeyValueRowActionView(this);
		keyValueActionView.setKeyText(description.getCaption());
		// The value stays blank until the size task reports its first figure.
		keyValueActionView.setValueText("");
		updateFilesize(keyValueActionView, description);
		layout.addView(keyValueActionView);

		// Bold marks only top-level rows that have children. Nested rows are always passed
		// hasParent as true.
		if (!hasParent && description.hasChildren()) {
			keyValueActionView.setKeyTextBold();
		}

		if (description.getVisibleChildrenCount() > 1) {
			for (FileDescription child : description.getChildren()) {
				createAndAddFileDescriptionButtons(layout, child, true);
			}
		} else {
			keyValueActionView.setImage(R.drawable.ic_action_delete);
			keyValueActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteFileDialog(description);
				}
			});
		}
	}

	/**
	 * Computes the size on the thread pool and rewrites the row's value on each progress update
	 * and again at the end, formatted by bytesToString.
	 */
	private void updateFilesize(final KeyValueRowActionView keyValueActionRow, final FileDescription description) {
		new CalculateFilesizeTask(description).addCalculateFilesizeTaskListener(new CalculateFilesizeTask.CalculateFilesizeTaskListener() {
			@Override
			public void onFinished(long size) {
				keyValueActionRow.setValueText(DownloadProgressDialog.bytesToString(size));
			}

			@Override
			public void onFilesizeUpdated(long size) {
				keyValueActionRow.setValueText(DownloadProgressDialog.bytesToString(size));

			}
		}).runOnThreadPool();
	}

	private void showExternalStorageSelection() {
		NamedItem pathEntries = mOfflineManager.getAdditionalSdcardPathEntries();

		// With zero or one extra storage path there is nothing to choose, so a null name is stored
		// without showing a dialog.
		if (pathEntries.getChildrenCount() <= 1) {
			selectExternalStorageDirectory(null);
		} else {
			SelectNamedItemDialog dialog = new SelectNamedItemDialog(this, R.string.Externer_Speicher);
			dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
				@Override
				public void onItemSelected(NamedItem item) {
					selectExternalStorageDirectory(item.getName());
				}
			});
			dialog.selectItem(pathEntries);
		}
	}

	private void selectExternalStorageDirectory(String name) {
		// Turning off the manual directory and turning on the additional SD card must both happen
		// before the label is read back, because the label reflects whichever source is active.
		Setting.offline().setUseManualDirectory(false);
		Setting.offline().setUseAdditionalSdCard(true);
		Setting.offline().setAdditionalSdDirectory(name);
		mMapDirectoryButton.setKeyText(mOfflineManager.getSelectedMapDirectoryName());
	}

	private void showDirectoryPicker() {
		DirPickerDialogFragment fragment;
		// The picker reopens at the stored manual directory only when that directory is in use.
		// Otherwise it starts at its own default.
		if (Setting.offline().useManualDirectory()) {
			fragment = DirPickerDialogFragment.newInstance(Setting.offline().getManualDirectory());
		} else {
			fragment = new DirPickerDialogFragment();
		}
		fragment.setDirPickerDialogFragmentListener(this);
		fragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * Takes any number of trees. Single rows pass one and clear-all passes two. The dialog cannot
	 * be dismissed by tapping outside it, so the user must choose cancel or OK.
	 */
	private void showDeleteFileDialog(final FileDescription... directories) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Achtung).setMessage(R.string.Sollen_die_Offline_Inhalte_wirklich_geloescht_werden_).setCancelable(false).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Deletion runs through the OfflineManager, and both lists are rebuilt only in the
				// completion callback, after the files are gone.
				mOfflineManager.deleteFiles(new DeleteFilesTask.FilesDeletedListener() {
					@Override
					public void onFilesDeleted() {
						updateMediaFilesView();
						updateMapFilesView();
					}
				}, directories);
				dialog.dismiss();
			}
		});
		AlertDialog warnDialog = builder.create();
		warnDialog.show();
	}
}
