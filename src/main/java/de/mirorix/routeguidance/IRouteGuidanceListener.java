package de.mirorix.routeguidance;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;

/**
 * The screen that shows what the {@link RouteGuidanceBackendFragment} works out. The draw calls
 * need the map: the backend makes them only while mapAvailable() is true.
 */
public interface IRouteGuidanceListener {
	boolean mapAvailable();

	void showProgress(boolean value);

	void drawRoute(PolylineOptions route);

	void drawCrossings(ArrayList<MarkerOptions> crossings);

	void drawBeeline(PolylineOptions beeline);

	void drawMyLocation(MarkerOptions myLocation);

	void drawLeg(PolylineOptions leg);

	void applyNoGpsWarning();

	void applyLeavedRouteWarning(UnitUtils.IValueWithUnit distance);

	void applyDistance(UnitUtils.IValueWithUnit distance);

	void applyNextDistance(UnitUtils.IValueWithUnit distance);

	void applyDirection(Direction direction);

	void applyNextDirection(Direction direction);

	void applyGuidanceState(GuidanceState state);
}
