/*
 * Hosts a single map fragment and picks tour planning, location selection or the standard map from
 * intent extras. Further extras set the header title, a temporary portrait lock and a QR-code
 * layer selection, and ads are added when AdMob is enabled. The first two modes show a manual
 * dialog whose setting is switched off only if its checkbox is ticked. The fragment calls back
 * through MapFragmentContainerHolder to hide or show the action bar on fullscreen and to rebuild
 * the menu when the layer changes.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.bundles.MapLocation;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.LocationSelectionMapFragment;
import de.mirorix.fragments.StandardMapFragment;
import de.mirorix.fragments.TourPlanningMapFragment;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelectorQRCode;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.OrientationUtils;

public class GMapActivity extends ActionBarActivity implements BaseMapFragment.MapFragmentContainerHolder
{
    /**
     * Intent extra keys that callers set to choose the orientation and the map mode.
     */
    public static final String EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait";
    public static final String MAPMODE_LOCATION_SELECTION = "MAPMODE_LOCATION_SELECTION";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.fragment_activity);

        Fragment mapFragment;

        // ROUTING_MODE is checked first, so it wins if both mode extras are set.
        if (getIntent().getBooleanExtra("ROUTING_MODE", false))
        {
            mapFragment = new TourPlanningMapFragment();
            // The manual keeps appearing while this setting is true; the runnable turns it off.
            if (Setting.mapDialogs().displayTourPlannerManual())
                displayManualDialog(R.string.map_manual_tourplanner_message,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Setting.mapDialogs().setDisplayTourPlannerManual(false);
                        }
                    });
        }
        else if (getIntent().getBooleanExtra(MAPMODE_LOCATION_SELECTION, false))
        {
            mapFragment = new LocationSelectionMapFragment();
            MapLocation location = getIntent().getParcelableExtra("mapLocation");
            // A missing or invalid location is not forwarded, and the fragment then gets no
            // arguments.
            if (location != null && location.isValid())
            {
                Bundle args = new Bundle();
                args.putParcelable("mapLocation", location);
                mapFragment.setArguments(args);
            }
            if (Setting.mapDialogs().displayLocationManual())
                displayManualDialog(R.string.map_manual_location_message,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Setting.mapDialogs().setDisplayLocationManual(false);
                        }
                    });
        }
        else
        {
            mapFragment = new StandardMapFragment();
        }

        // Using replace under the tag "Map" keeps exactly one map fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mapFragment, "Map").commit();

        // Set custom text
        String header = getIntent().getStringExtra("headerText");
        // Without a headerText extra the default map title is used.
        if (header == null)
        {
            header = getString(R.string.Karte);
        }
        setActionBarTitle(header);

        if (getIntent().getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, false))
        {
            // The screen is locked to portrait, then OrientationUtils is asked to return the
            // activity to automatic orientation, with 5000 passed as the delay argument.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            OrientationUtils.resetActivityToAutoOrientation(this, 5000);
        }

        if (getIntent().hasExtra("qrCodeContent"))
        {
            // The selector is applied to the shared MapLayerContainer instance, built from the QR
            // code content string.
            MapLayerContainer layerContainer = MapLayerContainer.instance();
            layerContainer.applyMapLayerSelector(new MapLayerSelectorQRCode(getIntent()
                .getStringExtra("qrCodeContent")));
        }

        if (AppProperties.includeAdMob())
        {
            new AdsFullscreenManager(this);
        }
    }

    /**
     * Shows a non-cancelable manual dialog. onHideDialog runs only if the checkbox is ticked when
     * OK is pressed, which lets the caller stop the dialog from appearing again.
     */
    private void displayManualDialog(int manualResId, final Runnable onHideDialog) {
        View contentView = getLayoutInflater().inflate(R.layout.map_manual_dialog, null);
        TextView message = (TextView) contentView.findViewById(R.id.map_manual_dialog_message);
        message.setText(manualResId);
        final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.map_manual_dialog_checkbox);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Anleitung)
            .setCancelable(false)
            .setView(contentView)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (checkBox.isChecked())
                            onHideDialog.run();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onFragmentFullscreenToggled(boolean fullscreenEnabled)
    {
        // Fullscreen hides the action bar and leaving it shows the bar again, so the map can use
        // the whole screen.
        if (fullscreenEnabled)
        {
            hideActionBar();
        }
        else
        {
            showActionBar();
        }
    }

    @Override
    public void onCompassToggled(boolean compassEnabled)
    {
        // handling not needed
    }

    @Override
    public void onSelectedLayerChanged()
    {
        // The options menu is rebuilt so that its items match the newly selected layer.
        this.supportInvalidateOptionsMenu();
    }
}
