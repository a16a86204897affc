/*
 * Drives WebViewActivity and VideoViewActivity under Robolectric. Each test builds the activity
 * from an intent, then inspects what the shadows recorded: the WebView's loaded URL or data,
 * started services, download requests, notifications or the activity result. Page HTML produced
 * off the main thread is awaited by shownHtml, which idles the main looper until the shadow
 * WebView holds data or a toast appears. The form test plays the page's script by invoking the
 * extractor's methods through reflection, because Robolectric runs no JavaScript.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.share.DownloadNotificationService;
import de.mirorix.utils.WebViewExtractor;

import java.io.File;
import java.lang.reflect.Method;

import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages: a page from the web, an RSS feed, a PDF download, a web form; and the video guide. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * A class rule is applied once around the whole class, so every test here talks to the same
	 * running server.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	private static WebViewActivity open(String url) {
		// This throwaway activity is only the context that getIntentFromUri needs; the intent it
		// returns is what WebViewActivity starts with, and "Seite" is the title the first test
		// expects in the action bar.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return Robolectric.buildActivity(WebViewActivity.class, NavigationItemsHelper.getIntentFromUri(activity, url, "Seite")).setup().get();
	}

	/** The HTML the page shows once its background loading is done. */
	private static String shownHtml(WebView view) throws InterruptedException {
		// Gives up after 200 rounds with a 25 ms sleep each, about 5 seconds, and returns null.
		// Idling on every round runs work posted to the main thread, such as the result of a
		// background load.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.shadowMainLooper().idle();
			ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
			if (data != null) {
				return data.data;
			}
			// A toast ends the wait early with null, so a failed load does not run out the full
			// 200 rounds; the caller then checks the toast's text.
			if (ShadowToast.getLatestToast() != null) {
				return null;
			}
			Thread.sleep(25);
		}
		return null;
	}

	@Test
	public void webPageLoadsInTheWebView() {
		WebViewActivity page = open("http://127.0.0.1:8765/news/2001.html");
		// A plain http address is loaded by URL, so it shows up in getLastLoadedUrl and not as
		// loaded data.
		assertEquals("http://127.0.0.1:8765/news/2001.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Seite", page.getSupportActionBar().getTitle());
	}

	@Test
	public void feedIsShownAsAListOfItemsAndAFailedOneAsAMessage() throws Exception {
		WebViewActivity page = open("feed://127.0.0.1:8765/news/feed.xml");
		String html = shownHtml((WebView) page.findViewById(R.id.webView));
		// five items, newest first, each with its date (the feed's times have seconds)
		assertEquals(6, html.split("<h3").length);
		assertTrue(html.indexOf("Lauschtour Kloster Oberschönenfeld") < html.indexOf("Skigebiet Grünten"));
		assertTrue(html.contains("am 05.12.2026 um "));
		assertTrue(html.contains("href=\"http://127.0.0.1:8765/news/1001.html\""));
		// the third item has no picture and takes none from the item before
		assertTrue(html.split("<h3")[2].contains("/img/200/0/fit/9101\""));
		// Index 3 is the third item, because index 0 holds the text before the first heading; the
		// picture in index 2 belongs to the item before it.
		assertFalse(html.split("<h3")[3].contains("/img/"));

		// no server answers there
		WebViewActivity missing = open("feed://127.0.0.1:1/news/feed.xml");
		// Null means no page data was ever loaded, and the toast must then carry the
		// connection-failure string.
		assertEquals(null, shownHtml((WebView) missing.findViewById(R.id.webView)));
		assertEquals(missing.getString(R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pdfIsDownloadedAndItsNotificationComesWhenDone() {
		String url = "http://127.0.0.1:8765/itextpdf2/4711/standard/de/1001.pdf";
		WebViewActivity page = open(url);
		// A PDF address is not shown; the activity hands the download on and finishes straight
		// away.
		assertTrue(page.isFinishing());
		Intent started = shadowOf(page).getNextStartedService();
		assertEquals(DownloadNotificationService.class.getName(), started.getComponent().getClassName());
		// The download id travels in the "ENQUEUE" extra. The default of -1 makes a missing extra
		// fail the request lookup below.
		long id = started.getLongExtra("ENQUEUE", -1);
		DownloadManager downloads = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(url, shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
		// Robolectric only records a started service, so the service is created and started here
		// by hand to be running when the completion broadcast arrives.
		Robolectric.buildService(DownloadNotificationService.class, started).create()
				.startCommand(0, 1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling delivers the broadcast, and the service posts its notification.
		ShadowLooper.shadowMainLooper().idle();
		NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the download id narrowed to int.
		Notification done = shadowOf(notifications).getNotification((int) id);
		assertEquals(page.getString(R.string.Datei_heruntergeladen), shadowOf(done).getContentText().toString());
	}

	@Test
	public void formFieldsAreHandedBackWhenTheFormContinues() throws Exception {
		Bundle keys = new Bundle();
		keys.putString("name", "name");
		keys.putString("email", "email");
		// KEY_EXTRACTOR_KEYS lists the form fields to hand back; each entry here maps a name to
		// itself, and "email" is read back from the result below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "file://altitude_collector_sendmail.html")
				.putExtra(WebViewActivity.KEY_EXTRACTOR_KEYS, keys);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webView);
		assertTrue(shownHtml(view).contains("href=\"continue://form\""));

		// Calling the client directly plays a tap on the page's continue link; the activity
		// answers by loading a javascript: URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "continue://form");
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
		// the page's script answers through the extractor (Robolectric runs no JavaScript)
		Object extractor = shadowOf(view).getJavascriptInterface("MirorixExtractor");
		// The interface object is only known as Object here, so its methods are looked up on
		// WebViewExtractor and invoked reflectively.
		Method put = WebViewExtractor.class.getMethod("put", String.class, String.class);
		put.invoke(extractor, "name", "Anna Berg");
		put.invoke(extractor, "email", "anna@example.org");
		// done is what ends the form: after idling, the activity has set RESULT_OK with the
		// collected fields and is finishing.
		WebViewExtractor.class.getMethod("done").invoke(extractor);
		ShadowLooper.shadowMainLooper().idle();

		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("anna@example.org", shadowOf(page).getResultIntent().getStringExtra("email"));
	}

	@Test
	public void videoGuidePlaysItsFile() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra(VideoViewActivity.VIDEO_URI, "/sdcard/AlpRegio/fuggerei.mp4");
		VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		android.widget.VideoView view = (android.widget.VideoView) video.findViewById(R.id.videoview);
		// The path extra goes unchanged to the VideoView, which already plays after setup while
		// the action bar stays hidden.
		assertEquals("/sdcard/AlpRegio/fuggerei.mp4", shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
		assertFalse(video.getSupportActionBar().isShowing());
	}
}
