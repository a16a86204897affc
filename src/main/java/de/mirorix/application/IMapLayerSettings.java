/*
 * Declares the flags that decide which map layers and sublayers the app offers. Each group has a
 * top-level enable method, and its sublayer methods share that method's name as a prefix, with an
 * underscore and the sublayer name after it.
 */
package de.mirorix.application;

/**
 * Which map layers and sublayers the app offers, implemented by MapLayerSettings.
 */
public interface IMapLayerSettings {

	public boolean enableOutdoorActiveSummer();

	public boolean enableOutdoorActiveSummer_OSM();

	public boolean enableOutdoorActiveSummer_Topo();

	public boolean enableOutdoorActiveSummer_CycleWays();

	public boolean enableOutdoorActiveSummer_MTB();

	public boolean enableOutdoorActiveSummer_HorsebackRiding();

	public boolean enableOutdoorActiveSummer_HikingWays();

	public boolean enableOutdoorActiveSummer_Gradient30Degrees();

	public boolean enableOutdoorActiveSummer_SwissTopo();

	/**
	 * The winter group has its own OSM and gradient sublayer flags, separate from the summer ones
	 * with the same suffixes.
	 */
	public boolean enableOutdoorActiveWinter();

	public boolean enableOutdoorActiveWinter_OSM();

	public boolean enableOutdoorActiveWinter_Gradient30Degrees();

	public boolean enableOutdoorActiveWinter_Skiresorts();

	public boolean enableOSMSummer();

	public boolean enableOSMSummer_CycleWays();

	public boolean enableOSMSummer_ParcBoundaries();

	public boolean enableOSMWinter();

	public boolean enableSwissTopo();

	public boolean enableSwissTopo_OSM();

	public boolean enableSwissTopo_ParcBoundaries();

	public boolean enableLimesMaps();

	/**
	 * This is the only method here without the enable prefix.
	 */
	public boolean activateWinterMap();
}
