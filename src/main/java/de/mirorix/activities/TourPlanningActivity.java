/*
 * Hosts the tour-planning fragment and makes sure the shared RoutingContainer has an object ID
 * before the fragment is attached. It also shows fullscreen ads when AdMob is enabled and clears
 * the container once the screen is really finishing.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.TourPlanningFragmentBase;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;

public class TourPlanningActivity extends ActionBarFragmentActivity {
	public static final String isOepnvRouting = "NEEDROUTING_";
	private TourPlanningFragmentBase mFragment;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.tourplanning);

		setActionBarTitle(AppProperties.getTourPlanningTitle());

		// An existing ID is checked by loading its stored details. If loading throws, or there is
		// no ID, a new ID is made from the current time in milliseconds.
		if (RoutingContainer.instance().getObjectId() != null) {
			try {
				OAApiV1.instance(this).receiveDetailedGsonFromInternalStorage(RoutingContainer.instance().getObjectId());
			} catch (Exception e) {
				String objectId = Long.toString(System.currentTimeMillis());
				RoutingContainer.instance().setObjectId(objectId);
				e.printStackTrace();
			}
		} else {
			String objectId = Long.toString(System.currentTimeMillis());
			RoutingContainer.instance().setObjectId(objectId);
		}
		mFragment = TourPlanningFragmentBase.newInstance();
		setAsFirstFragment(mFragment);
		if (AppProperties.includeAdMob()) {
			new AdsFullscreenManager(this);
		}

	}

	@Override
	protected void onDestroy() {
		// The container is cleared only on a real finish, so a rotation, which destroys and
		// recreates the activity, keeps the planned route.
		if (isFinishing()) {
			Log.e(getClass(), "is Finishing");
			RoutingContainer.instance().clear();
		}
		super.onDestroy();
	}
}
