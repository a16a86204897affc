/*
 * Robolectric test of SettingsActivity with mounted external storage. It writes a 2048-byte media
 * file into the app cache directory, opens the screen and toggles its two switches. It then picks
 * an own offline map directory through the chooser and the directory picker and switches back to
 * internal storage. Last it deletes the stored media from the file list, first declining and then
 * confirming. Helpers read the key and value texts of the list rows, poll until sizes counted in
 * the background settle, and click a chooser entry by its text.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.saveoffline.DirPickerDialogFragment;
import de.mirorix.utils.DownloadProgressDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The key and value texts of the rows of a file list. */
	private static String rows(ViewGroup list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row adds "key=value;", so one media row reads for example "Bilder und
			// Medieninhalte=" plus the size text and ";".
			rows.append(((TextView) row.findViewById(R.id.key_value_row_action_key)).getText()).append('=')
					.append(((TextView) row.findViewById(R.id.key_value_row_action_value)).getText()).append(';');
		}
		return rows.toString();
	}

	/** The sizes are counted in the background. */
	private static String settledRows(ViewGroup list, String expected) throws InterruptedException {
		// Stops after 200 rounds of 25 ms or as soon as the rows match, and returns the last rows
		// either way, so a failing assertEquals shows the actual text.
		for (int i = 0; i < 200 && !rows(list).equals(expected); i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
		return rows(list);
	}

	private static void choose(String entry) {
		// The chooser is taken to be the dialog opened last.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CharSequence[] items = org.robolectric.Shadows.shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				org.robolectric.Shadows.shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// An entry missing from the list fails the test with its name.
		throw new AssertionError(entry + " not offered");
	}

	@Test
	public void settingsSwitchOfflineModeChooseTheMapDirectoryAndDeleteStoredFiles() throws Exception {
		File media = new File(MyApplication.getAlpRegioCacheDirectory(), "lauschtour_noerdlingen.mp3");
		FileOutputStream out = new FileOutputStream(media);
		// 2048 zero bytes give a known size that the media row must show.
		out.write(new byte[2048]);
		out.close();
		// The offer is turned off here so that its return after the deletion proves the deletion
		// set it again.
		Setting.dialogs().setShowDownloadAdditionalMediaDialog(false);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Einstellungen", settings.getSupportActionBar().getTitle());

		// checked: mobile data may be used; unchecked: offline mode, Wi-Fi only
		CompoundButton mobileData = (CompoundButton) settings.findViewById(R.id.settings_offline_mode_switch);
		// Checked means mobile data may be used; clicking it turns offline mode on.
		assertTrue(mobileData.isChecked());
		mobileData.performClick();
		assertTrue(Setting.map().offlineModeEnabled());

		CompoundButton mapContent = (CompoundButton) settings.findViewById(R.id.settings_map_content_show_additional_switch);
		// The starting value comes from the stored setting, so only the flip is checked.
		boolean shown = Setting.map().showAdditionalMapContent();
		mapContent.performClick();
		assertEquals(!shown, Setting.map().showAdditionalMapContent());

		// a directory of one's own, then back to the internal storage
		View directory = settings.findViewById(R.id.settings_offline_map_directory);
		TextView directoryName = (TextView) directory.findViewById(R.id.key_value_row_action_key);
		directory.findViewById(R.id.key_value_row_action_layout).performClick();
		choose("Verzeichnis hinzufügen ...");
		// Idling lets the fragment transaction commit before the fragment list is read.
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(settings.getSupportFragmentManager().getFragments().get(0) instanceof DirPickerDialogFragment);
		File own = settings.getDir("karten", 0);
		// The activity's callback is called directly with the chosen path, as the picker would
		// call it.
		settings.onDirectorySelected(own.getPath());
		assertEquals(own.getPath(), directoryName.getText().toString());
		assertTrue(Setting.offline().useManualDirectory());
		directory.findViewById(R.id.key_value_row_action_layout).performClick();
		choose("Interner Speicher");
		assertEquals("Interner Speicher", directoryName.getText().toString());
		assertFalse(Setting.offline().useManualDirectory());

		ViewGroup mediaFiles = (ViewGroup) settings.findViewById(R.id.settings_offline_media_files_layout);
		String full = "Bilder und Medieninhalte=" + DownloadProgressDialog.bytesToString(2048) + ";";
		assertEquals(full, settledRows(mediaFiles, full));
		mediaFiles.getChildAt(0).findViewById(R.id.key_value_row_action_layout).performClick();
		AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Declining the delete dialog leaves the file in place.
		delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(media.exists());
		mediaFiles.getChildAt(0).findViewById(R.id.key_value_row_action_layout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String empty = "Bilder und Medieninhalte=" + DownloadProgressDialog.bytesToString(0) + ";";
		// After confirming, the recount shows zero bytes once the background count settles.
		assertEquals(empty, settledRows(mediaFiles, empty));
		assertFalse(media.exists());
		// the media are gone, so the offer to download them comes again
		assertTrue(Setting.dialogs().showDownloadAdditionalMediaDialog());
	}
}
