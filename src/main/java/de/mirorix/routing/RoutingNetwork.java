/*
 * Defines the fixed set of routing networks as constants and picks the ones the app offers from a
 * comma-separated string resource. getSelectedNetworks parses that resource once and caches the
 * list, and Routing uses its first entry as the default network. getNetworkByName finds a network
 * by config name with Outdoor as fallback. Each instance pairs the name sent in routing requests
 * with the config name used for selection, a default speed and display resources.
 */
package de.mirorix.routing;

import android.graphics.drawable.Drawable;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A routing network: the <code>String</code> name used in routing requests, the <code>String</code> config name used for selection,
 * the <code>int</code> speed, a hint text, grey and white icons and the {@link TravelMode}.
 */
public class RoutingNetwork {

	/**
	 * Request names are not unique: Cycling and Racingbike both send "cycling", and MTB and
	 * Transalp both send "transalpMountainbiking"; only config name, speed and resources tell them
	 * apart.
	 */
	public static final RoutingNetwork Outdoor = new RoutingNetwork("hikingTourTrail", "Outdoor", 4, R.string.Wandern, R.drawable.icon_wandern_grey,
			R.drawable.icon_wandern_white, TravelMode.Hiking);
	public static final RoutingNetwork Cycling = new RoutingNetwork("cycling", "Cycling", 15, R.string.Radfahren, R.drawable.icon_rad_grey, R.drawable.icon_rad_white,
			TravelMode.Biking);
	public static final RoutingNetwork LongDistanceCycling = new RoutingNetwork("longDistanceCyclingTrack", "LongDistanceCycling", 15, R.string.Fernradwege,
			R.drawable.icon_fernrad_grey, R.drawable.icon_fernrad_white, TravelMode.Biking);
	public static final RoutingNetwork MTB = new RoutingNetwork("transalpMountainbiking", "MTB", 12, R.string.Mountainbike, R.drawable.icon_mountainbike_grey,
			R.drawable.icon_mountainbike_white, TravelMode.Biking);
	public static final RoutingNetwork Racingbike = new RoutingNetwork("cycling", "RacingBike", 20, R.string.Rennrad, R.drawable.icon_rennrad_grey,
			R.drawable.icon_rennrad_white, TravelMode.Biking);
	public static final RoutingNetwork Transalp = new RoutingNetwork("transalpMountainbiking", "Transalp", 11, R.string.Mountainbike_Transalp,
			R.drawable.icon_mtb_transalp_grey, R.drawable.icon_mtb_transalp_white, TravelMode.Biking);
	public static final RoutingNetwork LiftsAndPists = new RoutingNetwork("ski", "Skiing", 15, R.string.Skifahren, R.drawable.icon_skifahrer_grey,
			R.drawable.icon_skifahrer_white, TravelMode.Skiing);

	/**
	 * Null until the first getSelectedNetworks call, then cached for the process.
	 */
	private static List<RoutingNetwork> SelectedNetworks = null;

	/**
	 * The order of this array fixes the order of the selected list, and so which network Routing
	 * picks as the default.
	 */
	private static final RoutingNetwork[] AvailableNetworks = {
	RoutingNetwork.Outdoor, RoutingNetwork.Cycling, RoutingNetwork.LongDistanceCycling, RoutingNetwork.MTB, RoutingNetwork.Racingbike, RoutingNetwork.Transalp,
	RoutingNetwork.LiftsAndPists };

	public static List<RoutingNetwork> getSelectedNetworks() {
		if (RoutingNetwork.SelectedNetworks == null) {
			String value = MyApplication.getStringValue(R.string.tour_planner_network_selectors);
			// Config names must match exactly, so a space after a comma prevents a match. Example:
			// "MTB,Cycling" yields [Cycling, MTB] in array order; an empty or unmatched value
			// yields [Outdoor].
			ArrayList<String> selectableOptions = new ArrayList<String>(Arrays.asList(value.split(",")));
			RoutingNetwork.SelectedNetworks = new ArrayList<RoutingNetwork>();
			for (RoutingNetwork option : RoutingNetwork.AvailableNetworks) {
				if (selectableOptions.contains(option.getConfigName())) RoutingNetwork.SelectedNetworks.add(option);
			}
			if (RoutingNetwork.SelectedNetworks.size() == 0) {
				RoutingNetwork.SelectedNetworks.add(Outdoor);
			}
		}
		return RoutingNetwork.SelectedNetworks;
	}

	/**
	 * Matches the config name, not the request name; an unknown or null name returns Outdoor,
	 * never null.
	 */
	public static RoutingNetwork getNetworkByName(String network) {
		for (RoutingNetwork item : RoutingNetwork.AvailableNetworks) {
			if (item.getConfigName().equals(network))
				return item;
		}
		return Outdoor;
	}

	private String mName;
	private String mConfigName;
	private int mSpeed;
	private int mHintResourceId;
	private int mGreyIconResourceId;
	private int mWhiteIconResourceId;
	private TravelMode mTravelMode;

	private RoutingNetwork(String name, String configName, int speed, int hintResourceId, int greyIconResourceId, int whiteIconResourceId,
			TravelMode travelMode) {
		mName = name;
		mConfigName = configName;
		mSpeed = speed;
		mHintResourceId = hintResourceId;
		mGreyIconResourceId = greyIconResourceId;
		mWhiteIconResourceId = whiteIconResourceId;
		mTravelMode = travelMode;
	}

	public String getName() {
		return mName;
	}

	public String getConfigName() {
		return mConfigName;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public String getHint() {
		// Resolves the string resource on each call.
		return MyApplication.getStringValue(mHintResourceId);
	}

	public Drawable getGreyIcon() {
		// Loads a drawable from resources on each call.
		return MyApplication.getAppResources().getDrawable(mGreyIconResourceId);
	}

	public int getWhiteIconResourceId() {
		return mWhiteIconResourceId;
	}

	public TravelMode getTravelMode() {
		return mTravelMode;
	}

}
