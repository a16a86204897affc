/*
 * Tests the start-up step that compares the app's version code with the stored one and, on an
 * increase, deletes cached files while keeping the users' own lists. It also tests the manually
 * picked directory and its recent list. awaitVersionCode is public because CommunityTest calls it
 * before writing stored files, so that the cleanup cannot delete them.
 */
package de.mirorix.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/** Waits for the first start's cleanup of the stored lists, which stores the version code when done. */
	public static void awaitVersionCode() throws InterruptedException {
		// Stops as soon as the stored code is no longer 0, or after 200 rounds of 10 ms, about 2
		// seconds. It returns quietly on timeout, so callers must assert the code themselves.
		for (int i = 0; i < 200 && Setting.app().getVersionCode() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void startAfterAnUpdateClearsTheCachedDataButKeepsTheUsersAndStoresTheVersionCode() throws Exception {
		// the first start found version 1 above the stored 0
		awaitVersionCode();
		assertEquals(1, Setting.app().getVersionCode());

		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Only the first name is expected to be deleted; the other four are users' lists and
		// details that survive the cleanup.
		String[] names = { "tour-tree-de", "oids-merkzettel", "fav-lists", "details-1001", "dynamicmenus-topcontent-de" };
		for (String name : names) {
			assertTrue(new File(files, name).createNewFile());
		}
		// the same version again leaves the files alone
		RuntimeEnvironment.getApplication().onCreate();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(files, "tour-tree-de").exists());

		// Resetting the stored code to 0 makes the next start see an update and run the cleanup
		// again.
		Setting.app().setVersionCode(0);
		RuntimeEnvironment.getApplication().onCreate();
		awaitVersionCode();
		assertEquals(1, Setting.app().getVersionCode());
		assertFalse(new File(files, "tour-tree-de").exists());
		// Starts at index 1 to skip the one file the cleanup removed.
		for (int i = 1; i < names.length; i++) {
			assertTrue(names[i], new File(files, names[i]).exists());
		}
	}

	@Test
	public void aPickedDirectoryIsUsedAndRemembered() {
		Setting.offline().setManualDirectory("/sdcard/maps");
		// The second pick becomes the current directory, while both stay in the recent list in the
		// order they were picked.
		Setting.offline().setManualDirectory("/sdcard/other");

		assertTrue(Setting.offline().useManualDirectory());
		assertEquals("/sdcard/other", Setting.offline().getManualDirectory());
		assertEquals("[/sdcard/maps, /sdcard/other]", Setting.offline().getRecentManualDirectories().toString());
	}
}
