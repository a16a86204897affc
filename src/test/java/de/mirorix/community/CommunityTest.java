/*
 * Exercises the community features end to end against the class's local server. The tests cover
 * logging in and out, kept login data, registration, a new password, the profile, comments,
 * conditions and the favourites sync. Each flow is driven through views, menu items, dialogs and
 * activity results. Network answers arrive asynchronously, so waitFor polls a Check while idling
 * the main looper, and waitForMessage waits for the resulting message dialog and closes it.
 * UserData holds the logged-in user that the tests read, and loggedOut clears it before each test.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.CategoryUpdateService;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;
import de.mirorix.location.LocalService;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.TourOrPoi;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	/**
	 * The login data the server accepts: with them the tests below reach the profile.
	 */
	private static final String EMAIL = "wanderer@example.org";
	private static final String PASSWORD = "berg2026";

	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/**
	 * A polled condition; done may throw, so the checks can use code that throws.
	 */
	private interface Check {
		boolean done() throws Exception;
	}

	@Before
	public void loggedOut() {
		// Clears any user that an earlier test left logged in.
		UserData.clearUser();
	}

	private static void waitFor(Check check) throws Exception {
		// Polls up to 400 rounds of 20 ms, about 8 seconds. The closing assert checks once more,
		// so a timeout fails the test there.
		for (int i = 0; i < 400 && !check.done(); i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(20);
		}
		assertTrue(check.done());
	}

	/** Waits for the message dialog (not the progress) and answers it with OK. */
	private static String waitForMessage() throws Exception {
		waitFor(new Check() {
			public boolean done() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// A ProgressDialog is itself an AlertDialog, so it is ruled out explicitly; the
				// message must also be non-empty before it counts.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
						&& shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		press(dialog);
		return message;
	}

	/** The dialog's positive button; its listener runs from the main looper. */
	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static void type(Activity activity, int editId, String text) {
		((EditText) activity.findViewById(editId)).setText(text);
	}

	/** The community screen as the menu opens it, logged in through its login form. */
	private static CommunityActivity loginThroughTheScreen(String password, boolean keepData) throws Exception {
		final CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		// The intro's login button swaps in the login form, whose fields exist only after idling.
		activity.findViewById(R.id.community_intro_login_button).performClick();
		ShadowLooper.shadowMainLooper().idle();
		type(activity, R.id.community_login_email_edit, EMAIL);
		type(activity, R.id.community_login_password_edit, password);
		if (keepData) {
			// One click turns the keep-data switch on; the first test confirms this when autoLogin
			// comes back true.
			activity.findViewById(R.id.community_login_keepdata_switch).performClick();
		}
		// The login runs asynchronously and the method returns at once, so callers wait for the
		// profile or a message.
		activity.findViewById(R.id.community_login_login_button).performClick();
		return activity;
	}

	/** Loads the own tours, comments and conditions into the favourites, as the favourites' sync does. */
	private static void sync(Activity activity) throws Exception {
		// The flag is an array because the anonymous listener can only capture a final variable. A
		// failure is ignored here, so waitFor times out and fails the test.
		final boolean[] loaded = new boolean[1];
		CommunityAccess.loadOwnContent(activity, new CommunityAccess.IContentLoadingListener() {
			public void onContentLoaded() {
				loaded[0] = true;
			}

			public void onLoadingFailed(int messageResId) {
			}
		});
		waitFor(new Check() {
			public boolean done() {
				return loaded[0];
			}
		});
	}

	/** A picture as the camera saves it. */
	private static File picture(Context context) throws Exception {
		File picture = new File(context.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 4x4 PNG in the cache directory is enough for the picture's path to go through the
		// profile and comment uploads.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	private static CommunityActivity showProfile() throws Exception {
		final CommunityActivity activity = loginThroughTheScreen(PASSWORD, false);
		waitFor(new Check() {
			public boolean done() {
				// The profile is showing once its forename field exists.
				return activity.findViewById(R.id.forename_edit) != null;
			}
		});
		return activity;
	}

	@Test
	public void loginRefusesAWrongPasswordThenShowsTheProfileAndLogsOut() throws Exception {
		final CommunityActivity activity = loginThroughTheScreen("falsch", true);
		assertEquals(text(R.string.Die_Anmeldung_ist_fehlgeschlagen_Bitte_pruefen_Sie_E_Mail_Adresse_und_Passwort_), waitForMessage());
		assertFalse(UserData.userLoggedIn());

		// The keep-data switch set during the refused attempt stays on, so this successful login
		// stores data that allow an automatic login.
		type(activity, R.id.community_login_password_edit, PASSWORD);
		activity.findViewById(R.id.community_login_login_button).performClick();
		waitFor(new Check() {
			public boolean done() {
				return activity.findViewById(R.id.forename_edit) != null;
			}
		});
		assertEquals(UserData.getUser().getForename(), ((EditText) activity.findViewById(R.id.forename_edit)).getText().toString());
		// the profile names its sports by id; the loaded tree gives their names
		assertEquals("Wandern", UserData.getUser().getFavouredSports().get(0).getName());
		assertTrue(CommunityAccess.loadLoginData(activity).autoLogin());

		// the logout forgets the own content synced into the favourites
		sync(activity);
		FavoritesAccess.IFavoritesManager favourites = FavoritesAccess.getManager(activity);
		assertFalse(favourites.loadElements(FavoriteCategory.MYTOURS).isEmpty());
		shadowOf(activity).clickMenuItem(R.id.community_profile_menu_logout);
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(favourites.loadElements(FavoriteCategory.MYTOURS).isEmpty());
		assertFalse(UserData.userLoggedIn());
		assertNotNull(activity.findViewById(R.id.community_intro_login_button));
		assertFalse(CommunityAccess.loadLoginData(activity).autoLogin());
	}

	@Test
	public void keptLoginDataLogInAtTheStartAndEndALoginAskedForWithOk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CommunityAccess.saveLoginData(app, new LoginData(EMAIL, PASSWORD, true));
		// Starting the main screen is what logs in with the kept data.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Check() {
			public boolean done() {
				return UserData.userLoggedIn();
			}
		});

		// a screen that needs a login opens the community for a result; the kept data log in
		UserData.clearUser();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The request code 17 is arbitrary; the activity that gets started is taken from the
		// caller's shadow and built by hand.
		caller.startActivityForResult(new Intent(caller, CommunityActivity.class), 17);
		Intent started = shadowOf(caller).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<CommunityActivity> controller = Robolectric
				.buildActivity(CommunityActivity.class, started);
		// Robolectric does not link the two activities, so the calling activity is set before
		// setup to make the screen see that it was started for a result.
		shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		final CommunityActivity community = controller.setup().get();
		waitFor(new Check() {
			public boolean done() {
				return community.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(community).getResultCode());

		// kept data that no longer fit: the message, then the login form
		UserData.clearUser();
		// The kept password no longer matches, so the automatic login is refused with the same
		// message as a typed wrong password.
		CommunityAccess.saveLoginData(app, new LoginData(EMAIL, "alt", true));
		CommunityActivity again = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		assertEquals(text(R.string.Die_Anmeldung_ist_fehlgeschlagen_Bitte_pruefen_Sie_E_Mail_Adresse_und_Passwort_), waitForMessage());
		assertNotNull(again.findViewById(R.id.community_login_email_edit));
	}

	@Test
	public void registrationAndNewPasswordAnswerWithTheServersVerdict() throws Exception {
		CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		activity.findViewById(R.id.community_intro_register_button).performClick();
		// The register button opens a dialog form; pressing its positive button sends the
		// registration.
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.community_register_email_edit)).setText("neu@example.org");
		((EditText) form.findViewById(R.id.community_register_password_edit)).setText("gipfel1");
		press(form);
		assertEquals(text(R.string.Sie_sind_registriert_Bitte_bestaetigen_Sie_Ihre_E_Mail_Adresse_), waitForMessage());

		// not activated yet: the login is refused with its own message
		activity.findViewById(R.id.community_intro_login_button).performClick();
		ShadowLooper.shadowMainLooper().idle();
		type(activity, R.id.community_login_email_edit, "neu@example.org");
		type(activity, R.id.community_login_password_edit, "gipfel1");
		activity.findViewById(R.id.community_login_login_button).performClick();
		assertEquals(text(R.string.Ihr_Zugang_ist_noch_nicht_bestaetigt_Bitte_folgen_Sie_dem_Link_in_der_E_Mail_), waitForMessage());
		assertFalse(UserData.userLoggedIn());

		// The unknown address is tried first, then the known one, and each gets its own message.
		for (String email : new String[] { "niemand@example.org", EMAIL }) {
			shadowOf(activity).clickMenuItem(R.id.community_login_menu_password);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.community_password_email_edit)).setText(email);
			press(dialog);
			assertEquals(text(email.equals(EMAIL) ? R.string.Sie_erhalten_eine_E_Mail_zum_Festlegen_eines_neuen_Passworts_
					: R.string.Zu_dieser_E_Mail_Adresse_gibt_es_keinen_Zugang_), waitForMessage());
		}
	}

	@Test
	public void withoutNetworkACallReportsItInsteadOfSuccess() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		// The register handler is called directly instead of through the intro's button.
		activity.onRegisterAsNewMemberRequest();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.community_register_email_edit)).setText("offline@example.org");
		press(form);
		assertEquals(text(R.string.Keine_Netzwerkverbindung_Bitte_versuchen_Sie_es_spaeter_noch_einmal_), waitForMessage());

		// the sync's three loads fail, and it tells of it once
		final java.util.List<Integer> failures = new java.util.Vector<Integer>();
		CommunityAccess.loadOwnContent(activity, new CommunityAccess.IContentLoadingListener() {
			public void onContentLoaded() {
			}

			public void onLoadingFailed(int messageResId) {
				failures.add(messageResId);
			}
		});
		waitFor(new Check() {
			public boolean done() {
				return !failures.isEmpty();
			}
		});
		// After the first failure, 20 more rounds of about 20 ms give any late report time to
		// arrive, so the list holding exactly one entry shows that the failure is reported only
		// once.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(20);
		}
		assertEquals(java.util.Arrays.asList(R.string.Keine_Netzwerkverbindung_Bitte_versuchen_Sie_es_spaeter_noch_einmal_), failures);
	}

	@Test
	public void profileEditsPictureAndDeletionAreSaved() throws Exception {
		final CommunityActivity activity = showProfile();
		final String imageId = UserData.getUser().getImageId();
		type(activity, R.id.forename_edit, "Annette");
		type(activity, R.id.aboutme_edit, "Neu hier");
		activity.findViewById(R.id.add_activity_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Radfahren
		// tapping a qualification asks, Ja removes it
		activity.findViewById(R.id.qualification_list_view).findViewById(R.id.list_button_layout).performClick();
		// Presses the positive button of the confirmation to remove the qualification.
		press(ShadowAlertDialog.getLatestAlertDialog());

		// the camera's picture (its path), then the gallery's (its address)
		File picture = picture(activity);
		// Request code 1 with a "uri" path extra is the camera's answer; code 2 below, with a file
		// Uri as data, is the gallery's.
		activity.getFragment(EditMyProfileFragment.class).onActivityResult(1, Activity.RESULT_OK,
				new Intent().putExtra("uri", picture.getPath()));

		shadowOf(activity).clickMenuItem(R.id.community_profile_menu_save);
		waitFor(new Check() {
			public boolean done() {
				// The changed about-me text marks the saved profile as reloaded; the other fields
				// are checked only after it.
				return "Neu hier".equals(UserData.getUser().getAboutMe());
			}
		});
		assertEquals("Annette", UserData.getUser().getForename());
		// Two sports means the added one joined the saved list.
		assertEquals(2, UserData.getUser().getFavouredSports().size());
		assertEquals(0, UserData.getUser().getQualifications().size());
		final String cameraImageId = UserData.getUser().getImageId();
		// A successful upload gives the user a new image id.
		assertFalse(imageId.equals(cameraImageId));

		activity.getFragment(EditMyProfileFragment.class).onActivityResult(2, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		shadowOf(activity).clickMenuItem(R.id.community_profile_menu_save);
		waitFor(new Check() {
			public boolean done() {
				return !cameraImageId.equals(UserData.getUser().getImageId());
			}
		});

		activity.findViewById(R.id.user_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Bild löschen
		shadowOf(activity).clickMenuItem(R.id.community_profile_menu_save);
		waitFor(new Check() {
			public boolean done() {
				// Deleting the picture leaves an empty image id once the profile is saved.
				return UserData.getUser().getImageId().length() == 0;
			}
		});
	}

	/** The text of the page that the screen's web view shows, or null. */
	private static String page(View view) {
		// Searches the view tree depth first and returns the data of the first WebView that has
		// loaded any.
		if (view instanceof WebView) {
			return shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? null
					: shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String page = page(((ViewGroup) view).getChildAt(i));
			if (page != null) {
				return page;
			}
		}
		return null;
	}

	@Test
	public void commentNeedsContentThenShowsWithItsPhotoOnTheDetailsPageAndUpdatesItsCategory() throws Exception {
		showProfile();
		int comments = UserData.getUser().getCommentsCount();
		// Robolectric creates no service for bindService: the app's own binder, as the device would
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class),
				new ComponentName(app, LocalService.class), Robolectric.buildService(LocalService.class).create().get().onBind(null));
		final DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class,
				new Intent().putExtra("objectId", "1003").putExtra("objectType", "tour")).setup().get();
		waitFor(new Check() {
			public boolean done() {
				return page(details.getWindow().getDecorView()) != null;
			}
		});
		// Drains the services that the details page started, so the next started service is the
		// one that sending the comment starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services that the details started
		}
		// the page's link
		UriHandler.handleUrl(details, "addcomment://8010/1003");
		Intent started = shadowOf(details).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<CommentActivity> controller = Robolectric.buildActivity(
				CommentActivity.class, started);
		// As in the login test, the calling activity is set by hand so the comment screen can
		// return its result to the details page.
		shadowOf(controller.get()).setCallingActivity(details.getComponentName());
		final CommentActivity activity = controller.setup().get();

		// An empty comment is refused with a message before anything is sent.
		activity.findViewById(R.id.comment_send_button).performClick();
		assertEquals(text(R.string.Bitte_geben_Sie_einen_Titel_einen_Text_oder_eine_Bewertung_ein_), waitForMessage());

		type(activity, R.id.comment_title_edit, "Schöner Weg");
		((RatingBar) activity.findViewById(R.id.comment_rating_bar)).setRating(4);
		// the camera's photo
		activity.findViewById(R.id.comment_photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The started activity's intent is answered like a camera, with the picture's path in
		// "uri".
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("uri", picture(activity).getPath()));
		activity.findViewById(R.id.comment_send_button).performClick();
		waitFor(new Check() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(comments + 1, UserData.getUser().getCommentsCount());
		// Sending a comment also starts CategoryUpdateService.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(CategoryUpdateService.class.getName(), update.getComponent().getClassName());
		// Handing the comment screen's result back to the details page makes it reload, and the
		// new comment appears with 4 of 5 stars.
		shadowOf(details).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		waitFor(new Check() {
			public boolean done() {
				return page(details.getWindow().getDecorView()).contains("Schöner Weg</b> ★★★★☆<div></div><a href=\"commentgallery://0/0\">");
			}
		});
	}

	@Test
	public void theCategoryUpdateOverABrokenStoredListReportsItsFailure() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the first start's cleanup would delete the stored list
		de.mirorix.application.SettingTest.awaitVersionCode();
		// The stored list breaks off in the middle of its JSON, so reading it fails during the
		// update.
		FileOutputStream stored = app.openFileOutput("oids-de-8010", Context.MODE_PRIVATE);
		stored.write("[{\"id\": \"1001\", \"title\": ".getBytes("UTF-8"));
		stored.close();
		final java.util.List<Integer> results = new java.util.ArrayList<Integer>();
		Intent update = CategoryUpdateService.generateIntent(app, new String[] { "8010" }, de.mirorix.objects.TreeType.TOUR, "",
				new android.os.ResultReceiver(null) {
					protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
						results.add(resultCode);
					}
				});
		// what the service's worker thread runs
		java.lang.reflect.Method handle = CategoryUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		// onHandleIntent is protected, so it must be made accessible; invoking it runs the work on
		// the test thread, and the receiver is called there.
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(CategoryUpdateService.class, update).create().get(), update);
		app.deleteFile("oids-de-8010");
		assertTrue(results.contains(de.mirorix.api.CategoryUpdateResultReceiver.RESULT_CODE_CATEGORY_UPDATE_FAILED));
	}

	@Test
	public void commentWithoutLoginClosesWhenTheLoginIsCancelled() throws Exception {
		CommentActivity activity = Robolectric.buildActivity(CommentActivity.class).setup().get();
		// Without a logged-in user, the comment screen first starts the community screen for a
		// login.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommunityActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled login leaves the comment screen nothing to do, so it finishes.
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void conditionIsSentSyncedIntoTheFavouritesAndOnlyAnOwnOneDeleted() throws Exception {
		CommunityActivity community = showProfile();
		Activity details = Robolectric.buildActivity(Activity.class).setup().get();
		// The link's id is the object the condition is added to; the resulting activity is taken
		// from the screen's started activities.
		UriHandler.handleUrl(details, "addcondition://2002");
		final ConditionActivity activity = Robolectric.buildActivity(ConditionActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.condition_send_button).performClick();
		// An empty condition is refused with a message before anything is sent.
		assertEquals(text(R.string.Bitte_geben_Sie_einen_Titel_und_eine_Beschreibung_ein_), waitForMessage());

		type(activity, R.id.condition_title_edit, "Weg vereist");
		type(activity, R.id.condition_text_edit, "Ab der Hütte glatt");
		activity.findViewById(R.id.condition_send_button).performClick();
		waitFor(new Check() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		sync(community);
		OAApiV2 api = OAApiV2.instance(community);
		// The sync fills both favourite lists; their first entries are the own tour and the
		// condition just sent.
		assertEquals("Radtour am Lech", api.loadFavorites(FavoriteCategory.MYTOURS.getFilename()).iterator().next().getTitle());
		TourOrPoi condition = api.loadFavorites(FavoriteCategory.MYCONDITIONS.getFilename()).iterator().next();
		assertEquals("Weg vereist", condition.getTitle());
		// the conditions of two weeks as last synced, the new one with them
		de.mirorix.api.OAApiV1 v1 = de.mirorix.api.OAApiV1.instance(community);
		// Loads the condition ids with the "-14" suffix, the same key "8500-14" under which the
		// sync time is read and stored.
		v1.updateCategoryOids("8500", de.mirorix.objects.TreeType.CONDITION, false, null, "-14");
		String synced = v1.getLastModified("8500-14");
		// Waiting a second makes any time stored later differ from synced, so the final check can
		// tell whether the deletion stored a new one.
		Thread.sleep(1000);

		// a condition of another author is refused; the own one goes, and its screen closes
		for (String id : new String[] { "6001", condition.getId() }) {
			final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			// Each deletion runs from its own screen, so finishing can be checked for each id on
			// its own.
			UriHandler.handleUrl(screen, "deleteobject://" + id);
			// Confirms the deletion in the dialog that the link opens.
			press(ShadowAlertDialog.getLatestAlertDialog());
			if (id.equals("6001")) {
				assertEquals(text(R.string.Die_Bedingung_konnte_nicht_geloescht_werden_), waitForMessage());
				assertFalse(screen.isFinishing());
			} else {
				waitFor(new Check() {
					public boolean done() {
						return screen.isFinishing();
					}
				});
				// The own deletion closes its screen with FORCE_REFRESH_KEY set, so the screen
				// below reloads its lists.
				assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(AppProperties.FORCE_REFRESH_KEY, false));
			}
		}
		// the list without it keeps the time of that sync, so the next update asks for every change since
		assertEquals(synced, v1.getLastModified("8500-14"));
	}
}
