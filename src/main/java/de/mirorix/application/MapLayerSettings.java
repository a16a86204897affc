/*
 * Map layer switches, read from boolean resources through the inherited getBoolean and cached per
 * instance. Each switch has a nullable Boolean field that stays null until its getter first runs.
 * After that first call the stored value is returned without touching resources again. Most
 * getters map one field to one resource key. activateWinterMap is the exception: it combines a
 * resource with enableOutdoorActiveWinter, so calling it can also fill that switch's cache.
 */
package de.mirorix.application;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class MapLayerSettings extends PropertyLoader implements IMapLayerSettings {

	/**
	 * A wrapper type is used so that null means "not read yet" and a stored false stays distinct
	 * from it. With a primitive, false would be indistinguishable from unread. The same holds for
	 * every field below.
	 */
	private Boolean enableOutdoorActiveSummer = null;
	private Boolean enableOutdoorActiveSummer_OSM = null;
	private Boolean enableOutdoorActiveSummer_Topo = null;
	private Boolean enableOutdoorActiveSummer_CycleWays = null;
	private Boolean enableOutdoorActiveSummer_MTB = null;
	private Boolean enableOutdoorActiveSummer_HorsebackRiding = null;
	private Boolean enableOutdoorActiveSummer_HikingWays = null;
	private Boolean enableOutdoorActiveSummer_Gradient30Degrees = null;
	private Boolean enableOutdoorActiveSummer_SwissTopo = null;

	/**
	 * These winter switches are cached the same way as the summer group. Each reads its own
	 * resource key and is independent of the summer keys.
	 */
	private Boolean enableOutdoorActiveWinter = null;
	private Boolean enableOutdoorActiveWinter_OSM = null;
	private Boolean enableOutdoorActiveWinter_Gradient30Degrees = null;
	private Boolean enableOutdoorActiveWinter_Skiresorts = null;

	/**
	 * The OSM summer and winter switches use separate keys from the OutdoorActive _OSM switches.
	 * No getter here consults another group's value.
	 */
	private Boolean enableOSMSummer = null;
	private Boolean enableOSMSummer_CycleWays = null;
	private Boolean enableOSMSummer_ParcBoundaries = null;

	private Boolean enableOSMWinter = null;

	private Boolean enableSwissTopo = null;
	private Boolean enableSwissTopo_OSM = null;
	private Boolean enableSwissTopo_ParcBoundaries = null;

	private Boolean enableLimesMaps = null;
	/**
	 * This field caches the combined result of two conditions, not a raw resource value.
	 */
	private Boolean activateWinterMap = null;

	@Override
	public boolean enableOutdoorActiveSummer() {
		// The resource is read on the first call only. Later calls return the stored value even if
		// other code would have read a different one.
		if (enableOutdoorActiveSummer == null) {
			enableOutdoorActiveSummer = getBoolean(R.bool.EnableOutdoorActiveSummer);
		}
		return enableOutdoorActiveSummer;
	}

	@Override
	public boolean enableOutdoorActiveSummer_OSM() {
		if (enableOutdoorActiveSummer_OSM == null) {
			enableOutdoorActiveSummer_OSM = getBoolean(R.bool.EnableOutdoorActiveSummer_OSM);
		}
		return enableOutdoorActiveSummer_OSM;
	}

	@Override
	public boolean enableOutdoorActiveSummer_Topo() {
		if (enableOutdoorActiveSummer_Topo == null) {
			enableOutdoorActiveSummer_Topo = getBoolean(R.bool.EnableOutdoorActiveSummer_Topo);
		}
		return enableOutdoorActiveSummer_Topo;
	}

	@Override
	public boolean enableOutdoorActiveSummer_CycleWays() {
		if (enableOutdoorActiveSummer_CycleWays == null) {
			enableOutdoorActiveSummer_CycleWays = getBoolean(R.bool.EnableOutdoorActiveSummer_CycleWays);
		}
		return enableOutdoorActiveSummer_CycleWays;
	}

	@Override
	public boolean enableOutdoorActiveSummer_MTB() {
		if (enableOutdoorActiveSummer_MTB == null) {
			enableOutdoorActiveSummer_MTB = getBoolean(R.bool.EnableOutdoorActiveSummer_MTB);
		}
		return enableOutdoorActiveSummer_MTB;
	}

	@Override
	public boolean enableOutdoorActiveSummer_HorsebackRiding() {
		if (enableOutdoorActiveSummer_HorsebackRiding == null) {
			enableOutdoorActiveSummer_HorsebackRiding = getBoolean(R.bool.EnableOutdoorActiveSummer_HorsebackRiding);
		}
		return enableOutdoorActiveSummer_HorsebackRiding;
	}

	@Override
	public boolean enableOutdoorActiveSummer_HikingWays() {
		if (enableOutdoorActiveSummer_HikingWays == null) {
			enableOutdoorActiveSummer_HikingWays = getBoolean(R.bool.EnableOutdoorActiveSummer_HikingWays);
		}
		return enableOutdoorActiveSummer_HikingWays;
	}

	@Override
	public boolean enableOutdoorActiveSummer_Gradient30Degrees() {
		if (enableOutdoorActiveSummer_Gradient30Degrees == null) {
			enableOutdoorActiveSummer_Gradient30Degrees = getBoolean(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);
		}
		return enableOutdoorActiveSummer_Gradient30Degrees;
	}

	/**
	 * This reads EnableOutdoorActiveSummer_SwissTopo, which is not the EnableSwissTopo key used by
	 * enableSwissTopo. Neither getter checks the other.
	 */
	@Override
	public boolean enableOutdoorActiveSummer_SwissTopo() {
		if (enableOutdoorActiveSummer_SwissTopo == null) {
			enableOutdoorActiveSummer_SwissTopo = getBoolean(R.bool.EnableOutdoorActiveSummer_SwissTopo);
		}
		return enableOutdoorActiveSummer_SwissTopo;
	}

	@Override
	public boolean enableOutdoorActiveWinter() {
		if (enableOutdoorActiveWinter == null) {
			enableOutdoorActiveWinter = getBoolean(R.bool.EnableOutdoorActiveWinter);
		}
		return enableOutdoorActiveWinter;
	}

	@Override
	public boolean enableOutdoorActiveWinter_OSM() {
		if (enableOutdoorActiveWinter_OSM == null) {
			enableOutdoorActiveWinter_OSM = getBoolean(R.bool.EnableOutdoorActiveWinter_OSM);
		}
		return enableOutdoorActiveWinter_OSM;
	}

	@Override
	public boolean enableOutdoorActiveWinter_Gradient30Degrees() {
		if (enableOutdoorActiveWinter_Gradient30Degrees == null) {
			enableOutdoorActiveWinter_Gradient30Degrees = getBoolean(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
		}
		return enableOutdoorActiveWinter_Gradient30Degrees;
	}

	@Override
	public boolean enableOutdoorActiveWinter_Skiresorts() {
		if (enableOutdoorActiveWinter_Skiresorts == null) {
			enableOutdoorActiveWinter_Skiresorts = getBoolean(R.bool.EnableOutdoorActiveWinter_Skiresorts);
		}
		return enableOutdoorActiveWinter_Skiresorts;
	}

	@Override
	public boolean enableOSMSummer() {
		if (enableOSMSummer == null) {
			enableOSMSummer = getBoolean(R.bool.EnableOSMSummer);
		}
		return enableOSMSummer;
	}

	@Override
	public boolean enableOSMSummer_CycleWays() {
		if (enableOSMSummer_CycleWays == null) {
			enableOSMSummer_CycleWays = getBoolean(R.bool.EnableOSMSummer_CycleWays);
		}
		return enableOSMSummer_CycleWays;
	}

	@Override
	public boolean enableOSMSummer_ParcBoundaries() {
		if (enableOSMSummer_ParcBoundaries == null) {
			enableOSMSummer_ParcBoundaries = getBoolean(R.bool.EnableOSMSummer_ParcBoundaries);
		}
		return enableOSMSummer_ParcBoundaries;
	}

	@Override
	public boolean enableOSMWinter() {
		if (enableOSMWinter == null) {
			enableOSMWinter = getBoolean(R.bool.EnableOSMWinter);
		}
		return enableOSMWinter;
	}

	/**
	 * The standalone SwissTopo switch has its own key, separate from the OutdoorActive summer
	 * SwissTopo flag.
	 */
	@Override
	public boolean enableSwissTopo() {
		if (enableSwissTopo == null) {
			enableSwissTopo = getBoolean(R.bool.EnableSwissTopo);
		}
		return enableSwissTopo;
	}

	@Override
	public boolean enableSwissTopo_OSM() {
		if (enableSwissTopo_OSM == null) {
			enableSwissTopo_OSM = getBoolean(R.bool.EnableSwissTopo_OSM);
		}
		return enableSwissTopo_OSM;
	}

	@Override
	public boolean enableSwissTopo_ParcBoundaries() {
		if (enableSwissTopo_ParcBoundaries == null) {
			enableSwissTopo_ParcBoundaries = getBoolean(R.bool.EnableSwissTopo_ParcBoundaries);
		}
		return enableSwissTopo_ParcBoundaries;
	}

	/**
	 * This uses the same lazy-read pattern. The value depends only on EnableLimesMaps.
	 */
	@Override
	public boolean enableLimesMaps() {
		if (enableLimesMaps == null) {
			enableLimesMaps = getBoolean(R.bool.EnableLimesMaps);
		}
		return enableLimesMaps;
	}

	@Override
	public boolean activateWinterMap() {
		if (activateWinterMap == null) {
			// Because && short-circuits, enableOutdoorActiveWinter is read and cached only when
			// include_oa_wintermap is true. For example, include true and winter false gives
			// false. Include false gives false without reading the winter key at all. Either false
			// is cached for later calls.
			activateWinterMap = getBoolean(R.bool.include_oa_wintermap) && enableOutdoorActiveWinter();
		}
		return activateWinterMap;
	}

}
