package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.SettingsActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.community.CommunityActivity;
import de.mirorix.objects.TreeType;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.tools.AltimeterActivity;
import de.mirorix.tools.CompassActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.tools.SlopeAngleActivity;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class UriContainer {

	/**
	 * Filled only by the constructor through addUri; its order is the lookup order used by
	 * getMatchingUri.
	 */
	ArrayList<NavigationUri> mUris = new ArrayList<NavigationUri>();

	/**
	 * The order of these calls matters: the first registered handler that accepts a uri wins, so
	 * moving a broad handler above a narrower one changes which one is used.
	 */
	public UriContainer() {
		addUri(new WebUri("http"));
		addUri(new WebUri("http-nonavigation"));
		addUri(new WebUri("https"));
		addUri(new WebUri("feed"));
		addUri(new WebUri("file"));
		addUri(new WebUri("file-newcontroller"));
		addUri(new MarketUri());

		addUri(new ShortcutUri(TreeType.POI));
		addUri(new ShortcutUri(TreeType.HUT));
		addUri(new ShortcutUri(TreeType.OFFER));
		addUri(new ShortcutUri(TreeType.TOUR));

		addUri(new CategoryTreeUri(TreeType.POI));
		addUri(new CategoryTreeUri(TreeType.HUT));
		addUri(new CategoryTreeUri(TreeType.OFFER));
		addUri(new CategoryTreeUri(TreeType.CONDITION));
		addUri(new CategoryTreeUri(TreeType.TOUR));

		addUri(ObjectListUri.createObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createObjectListUri(TreeType.SKIRESORT));

		addUri(ObjectListUri.createExternObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.SKIRESORT));

		addUri(new TopTipUri());
		addUri(new DynamicMenuUri());

		addUri(new InfoUri());

		addUri(new DownloadMediaUri());

		addUri(new FavoritesUri("memos"));
		addUri(new FavoritesUri("favourites"));

		addUri(new ContentCollectorUri());
		addUri(new AltitudeCollectorUri());
		addUri(new AToBUri());
		// The add overloads wrap an activity class in an ActivityUri under the given identifier
		// instead of needing a dedicated NavigationUri subclass.
		add("map", GMapActivity.class);
		add("emergencyCall", EmergencyCallActivity.class);
		add("tourPlanner", TourPlanningActivity.class);
		add("offlineSettings", SettingsActivity.class);
		add("trackRecorder", TrackingTabActivity.class);
		// This overload also passes a header string resource and a mode value through to
		// ActivityUri.
		add("myTracks", DetailListTabActivity.class, R.string.Meine_Tracks, DetailListTabActivity.MODE_TRACKS);
		add("qrCodeReader", QRCodeHelpActivity.class);
		add("skiresorts", SkiresortActivity.class, R.string.Skigebiete, -1);

		addUri(SkiResortUri.createSnowReportUri());
		addUri(SkiResortUri.createSkiResortListUri());

		addUri(new FeedbackUri());
		// The boolean form passes putHeader straight to the ActivityUri constructor.
		add("signErrorReport", ShortcomingsDetectiveActivity.class, true);
		add("compass", CompassActivity.class);
		add("altimeter", AltimeterActivity.class);
		add("slopeAngle", SlopeAngleActivity.class);
		add("peakFinder", AugmentedReality.class);
		add("wwFilterTest", WWFilterActivity.class);
		add("community", CommunityActivity.class);

		addUri(new DirectObjectUri("tour"));
		addUri(new DirectObjectUri("poi"));
		addUri(new DirectObjectUri("skiresort"));
	}

	/**
	 * The uri must not be null, because startsWith is called on it first. A true result does not
	 * promise an Intent: the submenu and TestingServer prefixes are accepted here without
	 * consulting the registry.
	 */
	public boolean canHandleUri(String uri) {
		return uri.startsWith("submenu://") || (getMatchingUri(uri) != null) || uri.startsWith("config://TestingServer");
	}

	/**
	 * Returns null when no registered handler matches, and otherwise whatever that handler's
	 * createIntent builds from the caller's label and the uri.
	 */
	public Intent getIntent(Activity contextFrom, String calltreeOrLabel, String uri) {

		NavigationUri matchingUri = getMatchingUri(uri);

		Intent result;
		if (matchingUri != null) {
			result = matchingUri.createIntent(contextFrom, calltreeOrLabel, uri);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Linear scan that stops at the first handler accepting the uri. It returns null when none
	 * does, including when the list is empty.
	 */
	private NavigationUri getMatchingUri(String uri) {
		NavigationUri result;
		Iterator<NavigationUri> iterator = mUris.iterator();
		while (iterator.hasNext()) {
			result = iterator.next();
			if (result.canHandleUri(uri)) {
				return result;
			}
		}
		result = null;
		return result;
	}

	private <T> void add(String identifier, Class<T> activity) {
		addUri(new ActivityUri<T>(identifier, activity));
	}

	private <T> void add(String identifier, Class<T> activity, boolean putHeader) {
		addUri(new ActivityUri<T>(identifier, activity, putHeader));
	}

	private <T> void add(String identifier, Class<T> activity, int headerResId, int mode) {
		addUri(new ActivityUri<T>(identifier, activity, headerResId, mode));
	}

	private void addUri(NavigationUri uri) {
		mUris.add(uri);
	}
}
