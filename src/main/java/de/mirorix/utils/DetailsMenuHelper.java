/*
 * Both methods take the activity, the details object and the options menu: onPrepareOptionsMenu
 * decides which items show and how the memo item reads, and onOptionsItemSelected acts on the
 * tapped item. Most actions hand a custom-scheme URL to UriHandler; the memo toggles favorites and
 * refreshes the menu, own lists and the PDF layout go through a choice dialog, and the PDF opens
 * in WebViewActivity. Visibility and action must agree: the offline item shows only for an
 * IOfflineSaver activity because its action casts the activity to that type.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.routeguidance.RouteGuidance;
import de.mirorix.saveoffline.IOfflineSaver;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a details screen (objects, and recorded tracks): memo list, own lists, save offline,
 * share, weather, route guidance, comment, condition and the PDF. Each entry shows only where the
 * object and the configuration allow it; the web links reuse the details page's own links.
 */
public class DetailsMenuHelper {

	public static void onPrepareOptionsMenu(SherlockFragmentActivity activity, DetailedTourOrPoi object, Menu menu) {
		// The memo item marks a menu that holds the details entries; without it, the other
		// findItem calls could return null.
		if (object == null || menu.findItem(R.id.details_menu_memo) == null) {
			return;
		}
		// local objects (a recorded track, a planned route) are unknown to the server
		boolean published = !object.isOfType(DetailedTourOrPoiType.gpxtrack) && !object.isOfType(DetailedTourOrPoiType.routingTour);
		FavoritesAccess.IFavoritesManager favorites = FavoritesAccess.getManager(activity);

		MenuItem memo = menu.findItem(R.id.details_menu_memo);
		// Recorded tracks get no memo entry, but planned routes do; the title offers the opposite
		// of the current memo state.
		memo.setVisible(!object.isOfType(DetailedTourOrPoiType.gpxtrack));
		memo.setTitle(favorites.isInMemo(object.getId()) ? R.string.Vom_Merkzettel_entfernen : R.string.Auf_den_Merkzettel);

		// Own lists need a published object and favorites.hasCustomCategory(); showListChooser
		// offers only the custom categories.
		menu.findItem(R.id.details_menu_lists).setVisible(published && favorites.hasCustomCategory());
		menu.findItem(R.id.details_menu_offline).setVisible(activity instanceof IOfflineSaver
				&& AppProperties.getOfflineSettings().offlineSavingEnabled() && !object.isSavedOffline());
		menu.findItem(R.id.details_menu_share).setVisible(published && AppProperties.shareWithFriends());
		menu.findItem(R.id.details_menu_weather).setVisible(published && AppProperties.weatherEnabled());
		// Route guidance needs a tour with geometry, the configuration allowing navigation and
		// route guidance, and an IOfflineSaver activity.
		menu.findItem(R.id.details_menu_navigation).setVisible(activity instanceof IOfflineSaver && AppProperties.includeNavigation()
				&& AppProperties.supportsRouteGuidance() && object.isTour() && object.hasGeometry());
		menu.findItem(R.id.details_menu_comment).setVisible(published && AppProperties.hasCommunity() && object.supportsComments());
		menu.findItem(R.id.details_menu_condition).setVisible(published && AppProperties.canCreateConditions() && object.supportsConditions());
		menu.findItem(R.id.details_menu_pdf).setVisible(published);
	}

	/**
	 * Returns true when the item was handled; a null object, or an item from another menu, gives
	 * false so the activity can handle it.
	 */
	public static boolean onOptionsItemSelected(final SherlockFragmentActivity activity, final DetailedTourOrPoi object, MenuItem item) {
		if (object == null) {
			return false;
		}
		int id = item.getItemId();
		if (id == R.id.details_menu_memo) {
			FavoritesAccess.IFavoritesManager favorites = FavoritesAccess.getManager(activity);
			if (favorites.isInMemo(object.getId())) {
				favorites.removeFromMemo(object);
			}
			else {
				favorites.addToMemo(object);
			}
			// Makes the menu prepare again, so the memo title follows the new state.
			activity.supportInvalidateOptionsMenu();
		}
		else if (id == R.id.details_menu_lists) {
			showListChooser(activity, object);
		}
		else if (id == R.id.details_menu_offline) {
			((IOfflineSaver) activity).startOfflineSaving();
		}
		else if (id == R.id.details_menu_share) {
			UriHandler.handleUrl(activity, "showsharingoptions://" + object.getType() + "/" + object.getId());
		}
		else if (id == R.id.details_menu_weather) {
			UriHandler.handleUrl(activity, "weather://fullscreen/" + object.getId());
		}
		else if (id == R.id.details_menu_navigation) {
			RouteGuidance.start(activity, object);
		}
		else if (id == R.id.details_menu_comment) {
			UriHandler.handleUrl(activity, "addcomment://" + object.getCategoryid() + "/" + object.getId());
		}
		else if (id == R.id.details_menu_condition) {
			UriHandler.handleUrl(activity, "addcondition://" + object.getId());
		}
		else if (id == R.id.details_menu_pdf) {
			showPdf(activity, object);
		}
		else {
			return false;
		}
		return true;
	}

	/** Puts the object on one of the user's own lists. */
	private static void showListChooser(final Activity activity, final DetailedTourOrPoi object) {
		final FavoritesAccess.IFavoritesManager favorites = FavoritesAccess.getManager(activity);
		// Only custom categories are offered, and names keeps their order, so the tapped index
		// picks the matching list.
		final List<FavoriteCategory> lists = new ArrayList<FavoriteCategory>();
		for (FavoriteCategory category : favorites.getFavoriteCategories()) {
			if (category.isCustom()) {
				lists.add(category);
			}
		}
		String[] names = new String[lists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = lists.get(i).getFriendlyName();
		}
		new AlertDialog.Builder(activity).setTitle(R.string.Zur_Liste_hinzufuegen).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				favorites.addToCategory(lists.get(which), object);
			}
		}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	/**
	 * The PDF host makes the object's PDF in the chosen layout; the extended layout options offer
	 * more than the standard one.
	 */
	private static void showPdf(final Activity activity, final DetailedTourOrPoi object) {
		// Without extended options, no dialog is shown and the standard layout opens at once.
		if (!AppProperties.extendedPdfLayoutOptions()) {
			openPdf(activity, object, "standard");
			return;
		}
		// The keys array must match the names array item for item, because the tapped position of
		// a name picks the key.
		final String[] layouts = activity.getResources().getStringArray(R.array.pdf_layout_keys);
		new AlertDialog.Builder(activity).setTitle(R.string.PDF_Layout).setItems(R.array.pdf_layout_names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openPdf(activity, object, layouts[which]);
			}
		}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	private static void openPdf(Activity activity, DetailedTourOrPoi object, String layout) {
		// The host URL is joined straight to the project id, so it must bring its own trailing
		// separator; e.g. project p, layout standard, language de and id 42 give the host followed
		// by p/standard/de/42.pdf.
		String url = MyApplication.getPdfHostUrl() + AppProperties.getApiSettings().getProjectId() + "/" + layout + "/"
				+ AppProperties.getApiSettings().getLanguage() + "/" + object.getId() + ".pdf";
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("headerText", object.getTitle());
		activity.startActivity(intent);
	}
}
