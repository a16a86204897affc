/*
 * Checks two targets that NavigationItemsHelper.getIntentFromUri builds from menu uris. The
 * feedback entry becomes a send-mail intent whose text opens with a device-information block. A
 * market link becomes a view intent for a store app when the package manager can resolve one, and
 * otherwise a WebViewActivity start showing the store's https page. A plain Robolectric activity
 * serves only as the context for each call.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import de.mirorix.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndStoreTest {

	/**
	 * The same link is resolved twice: first with nothing able to handle it, then after a handler
	 * has been registered for exactly this uri.
	 */
	private static final String STORE = "market://details?id=de.mirorix.alpregio.LauschtourBayerischSchwaben";

	@Test
	public void feedbackMailCarriesTheDeviceInfo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent mail = NavigationItemsHelper.getIntentFromUri(activity, "menu://feedback", "Feedback");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@lauschtour.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body begins with two line breaks before the device block, and the test pins this
		// prefix exactly.
		assertTrue(text, text.startsWith("\n\nGeräteinformationen:\nLauschtour Bayerisch-Schwaben "));
		// Only this fragment of the device part is matched, so the rest of the line can vary
		// without breaking the test.
		assertTrue(text, text.contains("(robolectric-robolectric;"));
	}

	@Test
	public void storeLinkOpensTheStoreAppOrElseItsWebPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent web = NavigationItemsHelper.getIntentFromUri(activity, STORE, "App bewerten");
		// With no app resolving the market uri, the helper rewrites it to the https store page and
		// passes that page to WebViewActivity in the "url" extra.
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://play.google.com/store/apps/details?id=de.mirorix.alpregio.LauschtourBayerischSchwaben", web.getStringExtra("url"));

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "store.Details";
		// Registering a ResolveInfo for an ACTION_VIEW intent on this uri makes it resolvable, so
		// the second call keeps the market uri as the intent's data.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), store);
		Intent market = NavigationItemsHelper.getIntentFromUri(activity, STORE, "App bewerten");
		assertEquals(Uri.parse(STORE), market.getData());
	}
}
