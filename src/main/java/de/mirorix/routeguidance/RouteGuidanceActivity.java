/*
 * Hosts turn-by-turn route guidance. On first creation it adds a backend fragment built from the
 * "guidanceinput" intent bundle and a map fragment tagged "basemap", then acts as the backend's
 * listener. The backend pushes draw calls (route, crossings, beeline, leg, own position), which
 * become map overlays held in fields, and apply calls, which fill the turn panel and the summary
 * panel. Overlays are reached only through getMap(), which yields null until the map fragment
 * reports its map available. The summary panel cycles through SummaryMode values on tap and
 * re-renders from the last GuidanceState, and the chosen mode survives recreation through the
 * saved instance state.
 */
package de.mirorix.routeguidance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.framework.Action;
import de.mirorix.maps.MapAccess;
import de.mirorix.utils.Log;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteGuidanceActivity extends ActionBarFragmentActivity implements BaseMapFragment.MapFragmentContainerHolder, IRouteGuidanceListener {

    private static final String BASEMAP_TAG = "basemap";
    private static final String SUMMARY_MODE_KEY = "summarymode";

    /**
     * Selects which part of the route the summary panel reports. updateSummary sets only the label
     * texts for it, and applyGuidanceState fills the values.
     */
    private SummaryMode mSummaryMode;

    private Polyline mGeometryPolyline;
    private Polyline mBeelinePolyline;
    private Polyline mLegPolyline;
    /**
     * Crossing markers added by drawCrossings. The list object lives as long as the activity and
     * is emptied, not replaced, by clearMarkers.
     */
    private List<Marker> mMarkers;
    private Marker mMyLocation;
    private ProgressDialog mProgressDialog;

    private ImageView mDirectionImage;
    private TextView mMetersToNextTurn;
    private TextView mUnitOfMetersToNextTurn;
    private LinearLayout mNextDirectionLayout;
    private ImageView mNextDirectionImage;
    private TextView mMetersToTurnAfterNext;

    private LinearLayout mSummaryLayout;
    private TextView mSummaryDistance;
    private TextView mSummaryDistanceDescription;
    private TextView mSummaryDuration;
    private TextView mSummaryDurationDescription;

    /**
     * Last state received from the backend, kept so a summary mode change or a restore can redraw
     * the numbers without waiting for the next update. It is null until the first
     * applyGuidanceState.
     */
    private GuidanceState mGuidanceState;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        setContentView(R.layout.route_guidance_activity);
        // Keep the screen on while route guidance is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMarkers = new ArrayList<>();

        mDirectionImage = (ImageView) findViewById(R.id.directionImage);
        mMetersToNextTurn = (TextView) findViewById(R.id.metersToNextTurn);
        mUnitOfMetersToNextTurn = (TextView) findViewById(R.id.unitOfMetersToNextTurn);

        mNextDirectionLayout = (LinearLayout) findViewById(R.id.nextDirectionLayout);
        mNextDirectionImage = (ImageView) findViewById(R.id.nextDirectionImage);
        mMetersToTurnAfterNext = (TextView) findViewById(R.id.metersToTurnAfterNext);

        mSummaryLayout = (LinearLayout) findViewById(R.id.routeguidance_summary_layout);
        mSummaryDistance = (TextView) findViewById(R.id.routeguidance_summary_distance);
        mSummaryDistanceDescription = (TextView) findViewById(R.id.routeguidance_summary_distance_description);
        mSummaryDuration = (TextView) findViewById(R.id.routeguidance_summary_duration);
        mSummaryDurationDescription = (TextView) findViewById(R.id.routeguidance_summary_duration_description);

        // Fragments are added only on first creation. After recreation the fragment manager
        // restores both, so adding them again would stack duplicates. The backend receives the
        // same bundle that GuidanceInput was parsed from.
        if (instanceState == null) {
            RouteGuidanceBackendFragment backend = new RouteGuidanceBackendFragment();
            Bundle inputArguments = getIntent().getBundleExtra("guidanceinput");
            GuidanceInput input = GuidanceInput.loadFromBundle(inputArguments);
            backend.setArguments(inputArguments);
            addFragment(backend);

            // Arguments for the map fragment: own-position display off, offline mode taken from
            // the guidance input, route-guidance tracking, and no content panel.
            Bundle args = new Bundle();
            args.putBoolean("hide_position", true);
            args.putBoolean("offline_mode", input.isSavedOffline());
            args.putString("tracking_mode", BaseMapFragment.LocationTrackingMode.ROUTE_GUIDANCE.name());
            args.putBoolean("hide_content_panel", true);

            BaseMapFragment mapFragment = new BaseMapFragment();
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, mapFragment, BASEMAP_TAG).commit();
        }

        // The mode resets to ALL on every creation. onRestoreInstanceState runs later and
        // overrides it with the saved mode.
        mSummaryMode = SummaryMode.ALL;
        updateSummary();
        mSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap advances to the mode returned by getNext and relabels the panel. If a
                // state has already arrived, it also refills distance and duration for the new
                // mode.
                mSummaryMode = mSummaryMode.getNext();
                updateSummary();
                if (mGuidanceState != null) {
                    applyGuidanceState(mGuidanceState);
                }
            }
        });

        // Falls back to a string resource when the intent carries no "headerText".
        String title = getIntent().getStringExtra("headerText");
        if (title == null) {
            title = getString(R.string.A_nach_B);
        }

        setActionBarTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the on-top rule for the own-position marker, matches the progress dialog to
        // the backend's in-progress flag, then asks the backend to refresh the map, since onStop
        // removed the beeline, leg and own-position overlays.
        forceMyLocationToBeOnTop();

        showProgress(getBackend().isInProgress());
        getBackend().refreshMap();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SUMMARY_MODE_KEY, mSummaryMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // valueOf needs the exact name written by onSaveInstanceState; an unknown or missing name
        // throws.
        mSummaryMode = SummaryMode.valueOf(savedInstanceState.getString(SUMMARY_MODE_KEY));
        updateSummary();
        if (mGuidanceState != null) {
            applyGuidanceState(mGuidanceState);
        }
    }

    @Override
    protected void onStop() {
        // The frequently updated overlays are dropped on stop. Their fields become null, so the
        // next draw call adds fresh map objects. The route line and crossing markers stay until
        // onDestroy.
        clearBeelinePolyline();
        clearMyLocation();
        clearLegPolyline();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        clearGeometryPolyline();
        clearMarkers();
        clearProgressDialog();
        Log.e(getClass(), "onDestroy() removed polyline and circles");
        super.onDestroy();
    }

    @Override
    public boolean mapAvailable() {
        return getMap() != null;
    }

    /**
     * Builds the dialog lazily and reuses it while it exists; the isShowing check keeps a second
     * show from being issued. Cancelling the dialog finishes the activity. Passing false dismisses
     * and forgets the dialog, so the next true builds a new one.
     */
    @Override
    public void showProgress(boolean value) {
        if (value) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string._Ihre_Route_wir_berechnet___));
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            clearProgressDialog();
        }
    }

    @Override
    public void drawRoute(PolylineOptions route) {
        // Replaces rather than adds: the previous route line is removed first, so only one stays
        // on the map.
        clearGeometryPolyline();
        mGeometryPolyline = getMap().addPolyline(route);
    }

    @Override
    public void drawCrossings(ArrayList<MarkerOptions> crossings) {
        // A null list leaves the current markers untouched. A non-null list, even an empty one,
        // first removes all existing markers.
        if (crossings != null) {
            clearMarkers();
            for (MarkerOptions option : crossings) {
                mMarkers.add(getMap().addMarker(option));
            }
        }
    }

    @Override
    public void drawBeeline(PolylineOptions beeline) {
        // An existing line is updated in place with the new points instead of a second line being
        // added. A null beeline removes the line.
        if (beeline != null) {
            if (mBeelinePolyline != null) {
                mBeelinePolyline.setPoints(beeline.getPoints());
            } else {
                clearBeelinePolyline();
                mBeelinePolyline = getMap().addPolyline(beeline);
            }

        } else {
            clearBeelinePolyline();
        }
    }

    @Override
    public void drawMyLocation(MarkerOptions myLocation) {
        if (myLocation != null) {

            // Reuses the existing marker by copying position, icon and rotation, instead of adding
            // a new marker for each update.
            if (mMyLocation != null) {
                mMyLocation.setPosition(myLocation.getPosition());
                mMyLocation.setIcon(myLocation.getIcon());
                mMyLocation.setRotation(myLocation.getRotation());
            } else {
                mMyLocation = getMap().addMarker(myLocation);
            }
            // Every update pans the map to the marker and reopens its info window.
            getMap().animateTo(mMyLocation.getPosition());
            mMyLocation.showInfoWindow();
        } else {
            clearMyLocation();
        }
    }

    @Override
    public void drawLeg(PolylineOptions leg) {
        if (leg != null) {
            if (mLegPolyline != null) {
                mLegPolyline.setPoints(leg.getPoints());
            } else {
                clearLegPolyline();
                mLegPolyline = getMap().addPolyline(leg);
            }
        } else {
            clearLegPolyline();
        }
    }

    @Override
    public void applyNoGpsWarning() {
        // The view changes are handed to Action.executeDelayed with a condition that the direction
        // image has been bound. The warning hides the distance count and the next-turn row, and
        // shows the message in the unit field.
        Action.executeDelayed(new Action.ICondition() {
            @Override
            public boolean accept() {
                return mDirectionImage != null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
                mMetersToNextTurn.setVisibility(View.GONE);
                mUnitOfMetersToNextTurn.setText(R.string.Kein_GPS_Signal);
                mNextDirectionLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void applyLeavedRouteWarning(final UnitUtils.IValueWithUnit distance) {
        // Gated the same way as the GPS warning. The next-turn row is reused to show the distance
        // from the route, with its arrow hidden; applyNextDirection makes the arrow visible again.
        Action.executeDelayed(new Action.ICondition() {
            @Override
            public boolean accept() {
                return mDirectionImage != null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
                mMetersToNextTurn.setVisibility(View.GONE);
                mUnitOfMetersToNextTurn.setText(R.string.nicht_auf_der_Route);
                mNextDirectionLayout.setVisibility(View.VISIBLE);
                mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
                mNextDirectionImage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void applyDistance(UnitUtils.IValueWithUnit distance) {
        // Makes the count visible again after a warning hid it. Value and unit go into separate
        // fields, unlike the combined text of the next-turn row.
        if (mMetersToNextTurn != null && distance != null) {
            mMetersToNextTurn.setVisibility(View.VISIBLE);
            mMetersToNextTurn.setText(distance.getValue());
            mUnitOfMetersToNextTurn.setText(distance.getUnit());
        }
    }

    @Override
    public void applyNextDistance(UnitUtils.IValueWithUnit distance) {
        if (mMetersToTurnAfterNext != null) {
            // A null distance hides the whole row for the turn after next.
            if (distance != null) {
                mNextDirectionLayout.setVisibility(View.VISIBLE);
                mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
            } else {
                mNextDirectionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void applyDirection(Direction direction) {
        if (mDirectionImage != null && direction != null) {
            mDirectionImage.setImageResource(direction.getDrawableResId());
        }
    }

    @Override
    public void applyNextDirection(Direction direction) {
        if (mNextDirectionImage != null && direction != null) {
            mNextDirectionImage.setVisibility(View.VISIBLE);
            mNextDirectionImage.setImageResource(direction.getDrawableResId());
        }
    }

    @Override
    public void applyGuidanceState(GuidanceState state) {
        // The state is stored even while no mode is set, so a later mode change can still render
        // it.
        mGuidanceState = state;
        if (mSummaryMode != null) {
            mSummaryDistance.setText(state.getSummaryDistance(mSummaryMode));
            mSummaryDuration.setText(state.getSummaryTime(mSummaryMode));
        }
    }

    @Override
    public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
        if (fullscreenEnabled) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onCompassToggled(boolean enabled) {
        if (enabled) {
            hideActionBar();
        } else {
            // Turning the compass off while fullscreen leaves fullscreen instead of showing the
            // action bar directly.
            if (getMapFragment().isFullscreenEnabled()) {
                getMapFragment().toggleFullscreen();
            } else {
                showActionBar();
            }
        }
    }

    @Override
    public void onSelectedLayerChanged() {

    }

    private void updateSummary() {
        // Sets only the labels. PAST and REMAINING share the same duration label.
        switch (mSummaryMode) {
            case ALL:
                mSummaryDistanceDescription.setText(R.string.Streckenlaenge);
                mSummaryDurationDescription.setText(R.string.Gesamtdauer);
                break;
            case PAST:
                mSummaryDistanceDescription.setText(R.string.Zurueckgelegt);
                mSummaryDurationDescription.setText(R.string.Zeit);
                break;
            case REMAINING:
                mSummaryDistanceDescription.setText(R.string.Verbleibend);
                mSummaryDurationDescription.setText(R.string.Zeit);
                break;
        }
    }

    private void clearGeometryPolyline() {
        if (mGeometryPolyline != null) {
            mGeometryPolyline.remove();
            mGeometryPolyline = null;
        }
    }

    private void clearBeelinePolyline() {
        if (mBeelinePolyline != null) {
            mBeelinePolyline.remove();
            mBeelinePolyline = null;
        }
    }

    private void clearMyLocation() {
        if (mMyLocation != null) {
            mMyLocation.remove();
            mMyLocation = null;
        }
    }

    private void clearLegPolyline() {
        if (mLegPolyline != null) {
            mLegPolyline.remove();
            mLegPolyline = null;
        }
    }

    /**
     * Removes each marker from the map before emptying the list, which stays allocated for reuse.
     */
    private void clearMarkers() {
        if (mMarkers != null) {
            for (Marker marker : mMarkers) {
                marker.remove();
            }
            mMarkers.clear();
        }
    }

    private void clearProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private MapAccess getMap() {
        // Null when no fragment is attached under the tag or its map is not yet available.
        // mapAvailable and the delayed conditions rely on this null.
        return getMapFragment() != null && getMapFragment().getMap().mapAvailable() ? getMapFragment().getMap() : null;
    }

    private BaseMapFragment getMapFragment() {
        return (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASEMAP_TAG);
    }

    private RouteGuidanceBackendFragment getBackend() {
        return getFragment(RouteGuidanceBackendFragment.class);
    }

    private void forceMyLocationToBeOnTop() {
        // The work is passed to Action.executeDelayed with a condition that getMap() returns a
        // map.
        Action.executeDelayed(new Action.ICondition() {
            @Override
            public boolean accept() {
                return getMap() != null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The holder reads mMyLocation on every call instead of capturing it, so it
                // follows the marker that drawMyLocation creates or onStop clears.
                getMap().setMarkerToBeOnTop(RouteGuidanceActivity.this, new MapAccess.MarkerHolder() {
                    @Override
                    public Marker getMarker() {
                        return mMyLocation;
                    }
                });
            }
        });
    }

}
