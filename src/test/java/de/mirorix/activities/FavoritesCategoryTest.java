/*
 * Drives the favourites screen under Robolectric against a local API server shared by the whole
 * class, in one long scenario. An own list is added through the add menu, a second add with the
 * same name is refused, and the list is deleted through edit mode, the action mode's delete item
 * and a confirm dialog. Next, sync sends the logged-out user to login; after a login and a
 * comment, the comment appears under Meine Kommentare and opens the object it was written on.
 * Adding and deleting finish the screen, so each of those steps goes on with the restarted
 * activity that `restarted` builds from the queued intent.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.CommunityActivity;
import de.mirorix.community.UserData;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;

import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Meine Inhalte → Favoriten: own lists added and deleted through the menu, own content synchronised. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesCategoryTest {

	/**
	 * JUnit applies a class rule once around all tests of the class, so every test here talks to
	 * the same server instance.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/** The screen that replaced the given one (adding and deleting restart it). */
	private static FavoritesCategoryActivity restarted(FavoritesCategoryActivity old) {
		// The old screen must have finished itself. `getNextStartedActivity` removes the intent
		// from the shadow's queue, so each restart can be read only once.
		assertTrue(old.isFinishing());
		return Robolectric.buildActivity(FavoritesCategoryActivity.class, shadowOf(old).getNextStartedActivity()).setup().get();
	}

	/**
	 * Walks down the first child of each level below the fragment container until it reaches an
	 * AbsListView. Every level above the list must be a ViewGroup whose first child leads to it;
	 * otherwise the cast throws.
	 */
	private static AbsListView list(Activity activity) {
		View view = ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
		while (!(view instanceof AbsListView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (AbsListView) view;
	}

	/**
	 * Each row view is built fresh through the adapter with no recycled view and read as a
	 * TextView. This works only while the adapter's rows are plain TextViews.
	 */
	private static List<String> rows(Activity activity) {
		AbsListView list = list(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row).getText().toString());
		}
		return rows;
	}

	/**
	 * Fills the add dialog's only view, an EditText, and presses OK. Idling the main looper then
	 * runs the work the click posted. The dialog is returned so a caller can check whether it
	 * stayed open.
	 */
	private static AlertDialog addList(FavoritesCategoryActivity favourites, String name) {
		shadowOf(favourites).clickMenuItem(R.id.add_menu_item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		return dialog;
	}

	/**
	 * Polls up to 400 times with 20 ms pauses, about 8 s, idling the main looper each round so
	 * results posted by background threads are handled. Unlike ListsTest.until, a timeout fails
	 * the test here through the final assert.
	 */
	private static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	@Test
	public void ownListIsAddedOnceDeletedAndOwnContentSynchronised() throws Exception {
		// With no user stored, the sync step further down has to go through the login first.
		UserData.clearUser();
		// The favourites intent is built from the menu URI, with a throwaway activity as the
		// context.
		FavoritesCategoryActivity favourites = Robolectric.buildActivity(FavoritesCategoryActivity.class, NavigationItemsHelper
				.getIntentFromUri(Robolectric.buildActivity(Activity.class).setup().get(), "menu://favourites", "Favoriten")).setup().get();
		// The list name must not exist yet, or the add below would be refused as a duplicate.
		assertFalse(rows(favourites).contains("Hüttentouren"));
		// A fresh ActionBarSherlock menu is created and prepared by hand, so the visibility of the
		// add and sync items can be read directly.
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(favourites);
		favourites.onCreateOptionsMenu(menu);
		favourites.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.add_menu_item).isVisible() && menu.findItem(R.id.sync_menu_item).isVisible());
		addList(favourites, "Hüttentouren");
		// Adding finishes the screen; the new list shows only in the restarted one.
		favourites = restarted(favourites);
		assertTrue(rows(favourites).contains("Hüttentouren"));

		// The same name a second time keeps the dialog open and shows the "name already taken"
		// toast instead of adding.
		AlertDialog duplicate = addList(favourites, "Hüttentouren");
		assertTrue(duplicate.isShowing());
		assertEquals(favourites.getString(R.string.Dieser_Name_ist_bereits_vergeben), ShadowToast.getTextOfLatestToast());
		// Closes the refused dialog, so the next latest alert dialog is the delete confirmation.
		duplicate.cancel();

		// delete: edit, tick the list's row, "Löschen" in the action mode, confirm
		shadowOf(favourites).clickMenuItem(R.id.edit_menu_item);
		AbsListView list = list(favourites);
		int row = rows(favourites).indexOf("Hüttentouren");
		// Clicking the row while in edit mode ticks it. Its index comes from the same row texts
		// that `rows` reads.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// ActionBarSherlock keeps the running action mode in a private field of its delegate. The
		// private `getSherlock` and the `mActionMode` field are reached by reflection, so renaming
		// either breaks this step.
		java.lang.reflect.Method sherlock = com.actionbarsherlock.app.SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
		sherlock.setAccessible(true);
		Object delegate = sherlock.invoke(favourites);
		java.lang.reflect.Field modeField = delegate.getClass().getDeclaredField("mActionMode");
		modeField.setAccessible(true);
		ActionMode mode = (ActionMode) modeField.get(delegate);
		// The activity's action mode callback is called directly with the delete item, followed by
		// the confirm dialog's OK.
		favourites.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete_menu_item));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		favourites = restarted(favourites);
		assertFalse(rows(favourites).contains("Hüttentouren"));
		// The deletion is checked in storage through the favourites manager as well, not only in
		// the shown rows.
		assertFalse(FavoritesAccess.getManager(favourites).hasCategory("Hüttentouren"));

		// sync asks for the login first; logged in, it brings the own comment into the favourites
		shadowOf(favourites).clickMenuItem(R.id.sync_menu_item);
		// The login intent is kept; at step 152 the result is delivered against it to resume the
		// sync.
		Intent login = shadowOf(favourites).getNextStartedActivity();
		assertEquals(CommunityActivity.class.getName(), login.getComponent().getClassName());
		// The community screen is built on its own rather than from the login intent. Its intro
		// button leads to the login form.
		final CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		community.findViewById(R.id.community_intro_login_button).performClick();
		ShadowLooper.shadowMainLooper().idle();
		((EditText) community.findViewById(R.id.community_login_email_edit)).setText("wanderer@example.org");
		((EditText) community.findViewById(R.id.community_login_password_edit)).setText("berg2026");
		community.findViewById(R.id.community_login_login_button).performClick();
		// The login runs in the background, so the test polls until the user counts as logged in.
		until(() -> UserData.userLoggedIn());
		Activity details = Robolectric.buildActivity(Activity.class).setup().get();
		UriHandler.handleUrl(details, "addcomment://8010/1003");
		final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, shadowOf(details).getNextStartedActivity())
				.setup().get();
		((EditText) comment.findViewById(R.id.comment_title_edit)).setText("Aussicht frei");
		comment.findViewById(R.id.comment_send_button).performClick();
		// The comment screen finishes once the comment is sent.
		until(() -> comment.isFinishing());

		// RESULT_OK for the login request lets the favourites screen go on with the sync it
		// started.
		shadowOf(favourites).receiveResult(login, Activity.RESULT_OK, null);
		final FavoritesAccess.IFavoritesManager manager = FavoritesAccess.getManager(favourites);
		// Polls the manager's MYCOMMENTS category until an entry titled like the sent comment is
		// stored.
		until(() -> {
			for (TourOrPoi own : manager.loadElements(FavoriteCategory.MYCOMMENTS)) {
				if ("Aussicht frei".equals(own.getTitle())) {
					return true;
				}
			}
			return false;
		});

		// its row in Meine Kommentare opens the object it was written on
		row = rows(favourites).indexOf("Meine Kommentare");
		// Clicks by position with no view. Position and id are both the row index.
		list(favourites).performItemClick(null, row, row);
		// A final copy, so the lambda can capture the current screen.
		final FavoritesCategoryActivity shown = favourites;
		until(() -> shadowOf(shown).peekNextStartedActivity() != null);
		// `openList` waits until the list shows its tabs and holds objects.
		DetailListTabActivity own = ListsTest.openList(shadowOf(favourites).getNextStartedActivity());
		row = ListsTest.rows(own).indexOf("Aussicht frei");
		((DetailListFragment) own.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView().performItemClick(null, row, row);
		// The own comment's row opens the object with id 1003, the one the comment was written on.
		assertEquals("1003", shadowOf(own).getNextStartedActivity().getStringExtra("objectId"));
	}
}
