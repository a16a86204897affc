package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GalleryFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.IDetailsFragment.DetailsTabType;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.Action;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.images.IImageHolder;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.location.LocalServiceOptions;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelectorQRCode;
import de.mirorix.maps.MapLayerSelectorTourOrPoi;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.media.MediaPlayerServiceConnection;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.MediaPlayerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the map fragments' container holder and as the global tab listener of its
 * ActionBarManager. It also serves comment gallery images for the image pager and starts offline
 * saving of the loaded object.
 */
public class DetailsTabActivity extends ActionBarActivity implements BaseMapFragment.MapFragmentContainerHolder, ActionBarManager.GlobalTabListener, IImageHolder, IOfflineSaver {

    /**
     * Boolean intent extra. When it is true, onCreate locks the screen to portrait and then asks
     * OrientationUtils to return to automatic orientation after 5000 ms.
     */
    public static final String	EXTRA_ORIENTATION_PORTRAIT	= "orientation_portrait";

    /**
     * Comes from the first URI path segment or from the "objectId" extra, and is the only argument
     * of every LoadElementTask run. A URI without path segments leaves it as the empty string.
     */
    private String				mObjectId;
    private OAApiV1				mApi;
    /**
     * Comes from the URI host or the "objectType" extra. It chooses between the tour and POI tab
     * orders, decides whether the LIFTS tab is added, and makes estimateUpdatePolicy pick STRICT
     * for ski resorts.
     */
    private String				mObjectType;
    /**
     * Set only on the extras path. On the URI path it stays null, so onPostExecute later fills the
     * empty title from the loaded object.
     */
    private String				mHeaderText;
    /**
     * Replaced by a new task on each reload (activity results, finished offline save). onDestroy
     * cancels only the task held here at that moment.
     */
    private LoadElementTask		mLoadElementTask;
    /**
     * Assigned only in onPostExecute with a non-null result, so it is null until the first
     * successful load. Menu, gallery, multimedia and offline-save code reads it.
     */
    private DetailedTourOrPoi	currentObjectData;
    private DownloadFileTask	mDownloadFileTask;
    private MediaPlayerView		mMediaPlayerView;
    private LocalServiceConnector localServiceConnector;
    /**
     * True between onResume and onPause. onPostExecute checks it so that tabs are not reorganised
     * while the activity is paused.
     */
    private boolean				mResumed;
    private SaveContentsTask	mSaveContentsTask;
    /**
     * Created lazily in initMultimediaSupport, and only for objects with audio. For video-only
     * objects or objects without media it stays null, which is why every lifecycle method checks
     * it before use.
     */
    private MediaPlayerServiceConnection mMediaPlayerServiceConnection;

    /**
     * determines the level of update that is applied if the details for this
     * POI or TOUR already exists in cache
     */
    public enum UpdatePolicy {
        /**
         * NONE accepts any cached copy; MODERATE treats a cached copy older than one week as
         * stale; STRICT treats one older than one hour as stale. The check lives in
         * LoadElementTask.doInBackground.
         */
        NONE, MODERATE, STRICT
    };

    @Override
    public void onCreate(Bundle instanceState) {
        // The window feature is handed to the base class before setContentView, because window
        // features must be requested before content is set.
        super.onCreate(instanceState, Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.details_tabactivity);
        mApi = OAApiV1.instance(this);

        if (getIntent().getData() != null) { // uri of the form
            // <scheme>://<type>/<objectId>
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Uri data = getIntent().getData();

            mObjectType = data.getHost();
            List<String> params = data.getPathSegments();

            mObjectId = params.size() > 0 ? params.get(0) : "";
            
            // Called for its side effect only; the returned instance is discarded.
            LocationManagement.instance();
        }
        else {
            // default init
            mHeaderText = getIntent().getStringExtra("headerText");
            mObjectId = getIntent().getStringExtra("objectId");
            mObjectType = getIntent().getStringExtra("objectType");
        }

        // Must run after mObjectType and mObjectId are set, because both the tab order and the
        // LIFTS tab depend on the type.
        createAndAddTabs();

        if (mHeaderText != null) {
            setActionBarTitle(mHeaderText);
        }

        // if requested, force portrait orientation and return to auto
        // orientation afterwards
        if (getIntent().getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            OrientationUtils.resetActivityToAutoOrientation(this, 5000L);
        }

        // The QR selector is applied here, before loading. onPostExecute skips the tour/POI
        // selector whenever this extra exists, so the QR-based layer choice is not overwritten
        // later.
        if (getIntent().hasExtra("qrCodeContent")) {
            MapLayerContainer layerContainer = MapLayerContainer.instance();
            layerContainer.applyMapLayerSelector(new MapLayerSelectorQRCode(getIntent().getStringExtra("qrCodeContent")));
        }

        // First load of the object. Later reloads create a fresh task, since each task instance is
        // run once here.
        mLoadElementTask = new LoadElementTask(this);
        mLoadElementTask.runOnThreadPool(mObjectId);
    }

    /**
     * Builds the tabs in the order given by a string-array resource; keys that fromAlpBuilderKey
     * cannot map are skipped. Each tab's tag is the enum name. DETAILS, ELEVATIONPROFILE, OFFLINE
     * and LIFTS all use DetailsWebViewFragment, told apart only by the "IDetailsFragment-tabtype"
     * argument. The method then applies the intent's forced or start tab.
     */
    private void createAndAddTabs() {
        Resources res = getResources();

        String[] tabOrder;
        // A null or non-tour type falls back to the POI tab order.
        if (mObjectType != null && DetailedTourOrPoiType.isTour(mObjectType)) {
            tabOrder = res.getStringArray(R.array.tab_order_details_tour);
        }
        else {
            tabOrder = res.getStringArray(R.array.tab_order_details_poi);
        }

        if (tabOrder != null && tabOrder.length > 0) {
            for (int i = 0; i < tabOrder.length; i++) {
                DetailsTabType tabType = DetailsTabType.fromAlpBuilderKey(tabOrder[i]);
                if (tabType != null) {

                    // go through all supported tabs
                    Bundle bundle = new Bundle();
                    switch (tabType) {
                    case DETAILS:
                        bundle.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(
                                getSupportActionBar().newTab().setText(R.string.Details),
                                new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, bundle));
                        break;
                    case ELEVATIONPROFILE:
                        bundle.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(
                                getSupportActionBar().newTab().setText(R.string.Profil),
                                new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, bundle));
                        break;
                    case IMAGES:
                        getActionBarManager().addABNavigationItem(
                                getSupportActionBar().newTab().setText(R.string.Bilder),
                                new TabListener<GalleryFragment>(this, tabType.name(), GalleryFragment.class));
                        break;
                    case MAP:
                        getActionBarManager()
                                .addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
                                        new TabListener<MapFragmentContainer>(this, tabType.name(), MapFragmentContainer.class));
                        break;
                    case OFFLINE:
                        bundle.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(
                                getSupportActionBar().newTab().setText(R.string.Offline),
                                new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, bundle));
                        break;
                   // LIFTS appears in the tab order only for ski resorts; for any other type its
                   // key adds no tab.
                   case LIFTS:
                        if(DetailedTourOrPoiType.skiresort.matches(mObjectType)){
                            bundle.putString("IDetailsFragment-tabtype", tabType.name());
                            getActionBarManager().addABNavigationItem(
                                    getSupportActionBar().newTab().setText(getString(R.string.Lifte_Pisten)),
                                    new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, bundle));
                        }
                        break;
                    }
                }
            }
        }

        // init runs after every item has been added. The global listener makes onTabSelected
        // receive tab changes, which controls the media player's visibility.
        getActionBarManager().init(getSupportActionBar());
        getActionBarManager().setGlobalTabListener(this);

        // The forced key may be either a tab tag (enum name) or a builder key. It is first tried
        // as given, then translated. For example, a builder key that maps to DETAILS becomes the
        // tag "DETAILS". If neither form matches a shown tab, this branch selects nothing.
        if (getIntent().getStringExtra("forcedSingleTabKey") != null) {
            // hide all but one tab, for now only one can be forced
            String tabTag = getIntent().getStringExtra("forcedSingleTabKey");
            if (!getActionBarManager().containsAndShowsABNavigationItem(getSupportActionBar(), tabTag)) {
                DetailsTabType type = DetailsTabType.fromAlpBuilderKey(tabTag);
                if (type != null) {
                    tabTag = type.name();
                }
            }
            // A matching forced tab is selected and the tab navigation is hidden, so the screen
            // shows only that one tab.
            if (getActionBarManager().containsAndShowsABNavigationItem(getSupportActionBar(), tabTag)) {
                getActionBarManager().selectNavigationItem(getSupportActionBar(), tabTag);
                getActionBarManager().hideNavigation(getSupportActionBar());
            }
        }
        else if (getIntent().getStringExtra("startTabKey") != null) {
            // set initial startTabKey
            String tabTag = getIntent().getStringExtra("startTabKey");
            // Same two-step tag resolution as the forced case, but the navigation stays visible
            // and the user can switch tabs.
            if (!getActionBarManager().containsAndShowsABNavigationItem(getSupportActionBar(), tabTag)) {
                DetailsTabType type = DetailsTabType.fromAlpBuilderKey(tabTag);
                if (type != null) {
                    tabTag = type.name();
                }
            }
            if (getActionBarManager().containsAndShowsABNavigationItem(getSupportActionBar(), tabTag)) {
                getActionBarManager().selectNavigationItem(getSupportActionBar(), tabTag);
            }
        }
        else {
            // Without forced or start keys, the first added tab (index 0) is selected.
            getSupportActionBar().setSelectedNavigationItem(0);
        }
    }

    /**
     * Decides how fresh the cached copy must be. An explicit "updatePolicy" extra holding an enum
     * name wins, and an unknown name falls back to NONE. Without the extra, ski resorts get STRICT
     * and everything else NONE. doInBackground calls this on every load, so the intent is read
     * again on each reload.
     */
    private UpdatePolicy estimateUpdatePolicy() {
        UpdatePolicy policy = UpdatePolicy.NONE;
        // given by call
        if (getIntent().hasExtra("updatePolicy")) {
            try {
                policy = UpdatePolicy.valueOf(getIntent().getStringExtra("updatePolicy"));
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                policy = UpdatePolicy.NONE;
            }
        }

        // generic by type
        else if (DetailedTourOrPoiType.skiresort.matches(mObjectType)) {
            policy = UpdatePolicy.STRICT;
        }

        return policy;
    }

    @Override
    public void onResume() {

        super.onResume();

        mResumed = true;

        // Rebinding on resume happens only once a connection exists, that is after
        // initMultimediaSupport has run for an audio object. The first bind happens there, not
        // here.
        if(AppProperties.includeAudioGuide()){

            if(mMediaPlayerServiceConnection != null){
                //try to bind to service:
                Intent intent = new Intent(this, MediaPlayerService.class);
                this.bindService(intent, mMediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onPause() {

        mResumed = false;

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(AppProperties.includeAudioGuide()){
            if(mMediaPlayerServiceConnection != null) {

                // start foreground service if player is busy
                mMediaPlayerServiceConnection.startForegroundIfPlaying(currentObjectData.getTitle(), getIntent());

                // unbind from service
                unbindService(mMediaPlayerServiceConnection);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // pause playing audio if user goes back

        if(AppProperties.includeAudioGuide()){
            // Only the back key pauses playback. Leaving another way keeps audio running, and
            // onStop may then move the service to the foreground.
            if(mMediaPlayerServiceConnection != null && mMediaPlayerServiceConnection.isPlaying()) {
                mMediaPlayerServiceConnection.pause();
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //stop async task
        if (mLoadElementTask != null) {
            // The load task is cancelled with true, the download and save tasks below with false.
            // Each reference is cleared after cancelling.
            mLoadElementTask.cancel(true);
            mLoadElementTask = null;
        }

        if (mDownloadFileTask != null) {
            mDownloadFileTask.cancel(false);
            mDownloadFileTask = null;
        }

        if (mSaveContentsTask != null) {
            mSaveContentsTask.cancel(false);
            mSaveContentsTask = null;
        }

        if(AppProperties.includeAudioGuide()) {

            if (mMediaPlayerServiceConnection != null) {
                // stop service if nothing is playing
                if (!mMediaPlayerServiceConnection.isPlaying()) {
                    stopService(new Intent(this, MediaPlayerService.class));
                }
            }

        }

        // Unbinding only a bound connector avoids the IllegalArgumentException Android throws when
        // unbinding a connection that is not registered.
        if (localServiceConnector != null && localServiceConnector.isBoundToService()) {
            unbindService(localServiceConnector);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only once data exists. onPostExecute calls
        // supportInvalidateOptionsMenu, so this runs again after a successful load.
        Log.e(getClass(), "ONCREATEOPTIONSMENU");
        if (currentObjectData != null) {
            getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);
            Log.e(getClass(), "CurrentObjectData != null ");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // prepare menu dependent on currentObject
        DetailsMenuHelper.onPrepareOptionsMenu(this, currentObjectData, menu);

        // enable/disable the "mehr" overflow menu item, accordingly
        MenuItem overflowItem = menu.findItem(R.id.details_submenu_mehr);
        // The "mehr" overflow entry is shown only when at least one of its submenu items is
        // visible, so an empty submenu never appears.
        if (overflowItem != null && overflowItem.hasSubMenu()) {
            SubMenu subMenu = overflowItem.getSubMenu();
            overflowItem.setVisible(subMenu.hasVisibleItems());
        }

        Log.e(getClass(), "ONPREPAREOPTIONSMENU, MenuSize: " + menu.size());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The base implementation is called but its return value is ignored; the helper's result
        // decides whether the item was handled.
        super.onOptionsItemSelected(menuItem);
        return DetailsMenuHelper.onOptionsItemSelected(this, currentObjectData, menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // New conditions and comments always reload after a successful result.
        if (requestCode == AppProperties.NEW_CONDITION_REQUEST || requestCode == AppProperties.NEW_COMMENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                Log.i(getClass(), "forced refreshing data after new condition or comment was created");
                mLoadElementTask = new LoadElementTask(this);
                mLoadElementTask.runOnThreadPool(mObjectId);
            }
        }
        else if(requestCode == AppProperties.SHOW_DETAILS_REQUEST){
            if (resultCode == RESULT_OK) {
                // refresh data
                if (data != null && data.getBooleanExtra("FORCE_REFRESH", false)) {
                    Log.i(getClass(), "forced refreshing data after details view closed");
                    mLoadElementTask = new LoadElementTask(this);
                    mLoadElementTask.runOnThreadPool(mObjectId);
                }
            }
        }
    }

    /**
     * position indexes the loaded object's comment list. The result holds that comment's gallery
     * image ids in list order and is empty when the comment has no images.
     */
    @Override
    public String[] getCommentImagesForGalleryPager(int position) {
        Comment comment = currentObjectData.getComments().get(position);
        String[] result = new String[comment.getGalleryImages().size()];
        for (int i = 0; i < comment.getGalleryImages().size(); i++) {
            result[i] = comment.getGalleryImages().get(i).getId();
        }
        return result;
    }

    /**
     * Parallel to getCommentImagesForGalleryPager: entry i is the description of the image whose
     * id is entry i there.
     */
    @Override
    public String[] getCommentImageDescriptionsForGalleryPager(int position) {
        Comment comment = currentObjectData.getComments().get(position);
        String[] result = new String[comment.getGalleryImages().size()];
        for (int i = 0; i < comment.getGalleryImages().size(); i++) {
            result[i] = comment.getGalleryImages().get(i).getDescription();
        }
        return result;
    }

    @Override
    public void onFragmentFullscreenToggled(boolean displayedFullscreen) {
        // Hiding the action bar gives a fullscreen fragment the whole screen; it is shown again
        // when fullscreen ends.
        if (displayedFullscreen) {
            getSupportActionBar().hide();
        }
        else {
            getSupportActionBar().show();
        }
    }

    @Override
    public void onCompassToggled(boolean visible) {
    }

    @Override
    public void onSelectedLayerChanged() {
    }

    /**
     * Asks the ActionBarManager whether a navigation item with this tag was added.
     */
    public boolean containsTab(String mapTabType) {
        return getActionBarManager().containsABNavigationItem(getSupportActionBar(), mapTabType);
    }

    public DetailedTourOrPoi getCurrentObjectData() {
        return currentObjectData;
    }

    @Override
    public void onTabSelected(String tabTag) {
        // Tab tags are enum names, so comparing with DETAILS.name() shows the player view only on
        // the details tab and hides it, without reserving space, on all others.
        if( mMediaPlayerView != null){
            // only show if details tab is visible
            mMediaPlayerView.setVisibility(tabTag.equals(DetailsTabType.DETAILS.name()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * starts the DetailsTabActivity for the given tourOrPoi
     */
    public static void showDetails(Activity activity, TourOrPoi tourOrPoi) {
        // These three extras are the ones onCreate's non-URI branch reads. No "updatePolicy" extra
        // is set, so the policy follows the object type.
        String id = tourOrPoi.getId();
        String objectType = tourOrPoi.getType();
        String headerText = tourOrPoi.getTitle();
        final Intent intent = new Intent(activity, DetailsTabActivity.class);
        intent.putExtra("headerText", headerText);
        intent.putExtra("objectId", id);
        intent.putExtra("objectType", objectType);

        // SHOW_DETAILS_REQUEST lets a calling DetailsTabActivity reload when this screen reports
        // FORCE_REFRESH.
        activity.startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
    }

    /**
     * Loads the object whose id is params[0]. doInBackground does all storage and network access
     * and fills in the linked data. onPostExecute applies the result to the activity, or shows an
     * error dialog that finishes it when nothing could be loaded.
     */
    private class LoadElementTask extends LoadWithProgressTask<Object, Object, DetailedTourOrPoi> {

        public LoadElementTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onDialogCancelled() {
            // Cancelling the progress dialog finishes the whole activity, since the screen has
            // nothing to show without data.
            getActivity().finish();
        }

        protected DetailedTourOrPoi doInBackground(Object... params) {
            final String objectId = (String) params[0];

            DetailedTourOrPoi detailData = null;

            UpdatePolicy updatePolicy = estimateUpdatePolicy();
            try {
                // Any exception here, including a missing cache entry or the stale-entry
                // IOException thrown below, drops into the catch block, which loads from the web.
                // A fresh cache hit is returned at once.
                detailData = mApi.receiveDetailedGsonFromInternalStorage(objectId);
                // check extractionTime to see if data is out-dated according to
                // update policy
                switch (updatePolicy) {
                case MODERATE:
                    // An entry older than a week throws,
                    // so the catch block below loads from the web instead. If the web returns
                    // nothing, detailData still holds the outdated cached object, and that object
                    // is shown.
                    if ((System.currentTimeMillis() - detailData.getExtractionTime()) > DateUtils.WEEK_IN_MILLIS) {
                        throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
                    }
                    break;
                case STRICT:
                    // As with MODERATE, a stale entry is handled by the
                    // web fallback in the catch block.
                    if ((System.currentTimeMillis() - detailData.getExtractionTime()) > DateUtils.HOUR_IN_MILLIS) {
                        throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
                    }
                    break;
                }

                // update the cache file in the background
                Action.executeOnThread(new Runnable() {
                    public void run() {
                        Set<DetailedTourOrPoi> wrapperList = mApi.receiveDetailedTourOrPoisFromWeb(objectId);
                        if (wrapperList.size() > 0) {
                            DetailedTourOrPoi update = wrapperList.iterator().next();
                            if (update != null) {
                                // cache detail data
                                mApi.cacheDetailedGsonToInternalStorage(objectId, update);
                            }
                        }
                    };
                });
                Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from InternalStorage, updateThread started.");
            }
            catch (Exception e) {
                e.printStackTrace();
                Set<DetailedTourOrPoi> wrapperList = mApi.receiveDetailedTourOrPoisFromWeb(objectId);
                if (wrapperList != null && wrapperList.size() > 0) {
                    detailData = wrapperList.iterator().next();
                }

                if (detailData != null) {
                    Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from web");
                    // cache detail data
                    mApi.cacheDetailedGsonToInternalStorage(objectId, detailData);
                }
            }

            // validate mobile content
            if (detailData != null && (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide())) {
                Log.e(getClass(), "Getting mmPois");
                // if container is given and contains at least one poi with
                // mobile content, get pois and
                // initialize localServiceConnector for multimedia pois
                Set<TourOrPoi> mmPois = getAndCacheMultimediaPois(detailData);

                initLocalServiceConnector(mmPois);
            }

            // Each complete method checks for null itself and fills detailData in place, so the
            // fragments notified below already see the linked objects and weather.
            completeConditions(detailData);
            completeProtectedAreas(detailData);
            completeRelatedObjects(detailData);
            completeTourRecommendations(detailData);
            completeTransitTours(detailData);
            completeAccessTours(detailData);
            completeWeather(detailData);

            // now, notify all currently running fragments that listen to detailed data. Fragments, that
            // are already destroyed but not detached/removed do not get a notification
            List<String> fragmentTags = getActionBarManager().getFragmentsTags();
            Log.e(getClass(), "Trying to invoke onNewDetailedDataAsync for " + fragmentTags.size() + " fragments.");
            for(String fragmentTag : fragmentTags){
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if(fragment != null && fragment instanceof IDetailsFragment){
                    Log.e(getClass(), "onNewDetailedDataAsync called for Fragment with tag " + fragmentTag);
                    ((IDetailsFragment)fragment).onNewDetailedDataAsync(detailData);
                }else {
                    Log.e(getClass(), "onNewDetailedDataAsync NOT called for Fragment with tag " + fragmentTag);
                }
            }


            // Only successfully loaded objects are added to the recent list.
            if(detailData != null) {
                FavoritesAccess.IFavoritesManager fManager = FavoritesAccess.getManager(DetailsTabActivity.this);
                fManager.addToRecent(detailData);
            }

            return detailData;
        }

        @Override
        protected void onPostExecute(DetailedTourOrPoi result) {
            super.onPostExecute(result);
            // A null result means neither cache nor web delivered the object; the else branch then
            // shows an error dialog.
            if (result != null) {
                // set data
                currentObjectData = result;

                // set headline to objectTitle if no title is set yet
                CharSequence title = getSupportActionBar().getTitle();
                // The title is replaced only when it is empty or still the app name, so a header
                // text passed in the intent is kept.
                if (title == null || title.length() == 0 || title.equals(getString(R.string.app_name))) {
                    getSupportActionBar().setTitle(currentObjectData.getTitle());
                }

                // organize tabs (hide/show etc)
                // do not organize tabs if activity is paused, do not change main ui
                if (mResumed) {
                    organizeTabs();
                }
                else {
                    Log.d(getClass(), "activity is not resumed");
                }

                // && binds tighter than ||, so this reads as (audio guide on and audio present) or
                // (video guide on and video present).
                if((AppProperties.includeAudioGuide() && currentObjectData.getAudio() != null) ||
                        AppProperties.includeVideoGuide() && currentObjectData.getVideo() != null) {
                    initMultimediaSupport();
                }

                // notify menu items that menu can be calculated now
                supportInvalidateOptionsMenu();

                // Skipped when a QR code launched the screen, so the selector applied in onCreate
                // stays in effect.
                if (!getActivity().getIntent().hasExtra("qrCodeContent")) {
                    MapLayerContainer.instance().applyMapLayerSelector(
                            new MapLayerSelectorTourOrPoi(currentObjectData));
                }

                // forward to current tabs
                IDetailsFragment fragment = (IDetailsFragment) getSupportFragmentManager().findFragmentById(
                        R.id.realtabcontent);
                if (fragment != null) {
                    fragment.onNewDetailedData(currentObjectData);
                }

                // Loaded objects are traced only when tracing is enabled, and never GPX tracks or
                // routing tours.
                if (AppProperties.enableTracing()) {
                    // do not trace gpx tracks and routing tours
                    if (!currentObjectData.isOfType(DetailedTourOrPoiType.gpxtrack) && !currentObjectData.isOfType(DetailedTourOrPoiType.routingTour)) {
                        UsageTracing.instance().onLoadedObject(UsageTracing.AspectX.DETAIL, currentObjectData.getId());
                    }
                }
            }
            else {
                // could not load anything at all
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
                builder.setTitle(R.string.Verbindungsfehler)
                        .setMessage(
                                R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            /*
                             * (non-Javadoc)
                             * @see
                             * android.content.DialogInterface.OnClickListener
                             * #onClick (android.content.DialogInterface, int)
                             */
                            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                                DetailsTabActivity.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * hide/show tabs (on |off) depending on any data
         */
        private void organizeTabs() {
            if (currentObjectData.getImages() == null
                    || currentObjectData.getImages().getImage() == null
                    || currentObjectData.getImages().getImage().size() <= 0) {
                getActionBarManager().hideABNavigationItem(getSupportActionBar(), DetailsTabType.IMAGES.name());
            }

            if (currentObjectData.getElevationProfile() == null) {
                getActionBarManager().hideABNavigationItem(getSupportActionBar(), DetailsTabType.ELEVATIONPROFILE.name());
            }
        }

        /**
         * Splits the tour's POI ids into cached and uncached. Cached POIs with audio or video go
         * straight into the result. Uncached ones are fetched in one comma-separated web request,
         * and all of them are cached, but only those with media are kept. Cached ids are refreshed
         * from the web on a background thread. Example: a cached with audio, b cached without
         * media, c uncached gives the load list "c", the update list "a,b", and a result of a plus
         * c if c has media. Returns null for a null tour or one without POIs.
         */
        private Set<TourOrPoi> getAndCacheMultimediaPois(DetailedTourOrPoi tour) {
            Set<TourOrPoi> results = null;
            // get pois, start async tasks to retrieve them anew and update cache
            // also collect all information on which pois have valid audio or video content
            if (tour != null) {
                Pois pois = tour.getPois();
                if (pois == null) {
                    return null;
                }

                final ArrayList<String> poiIds = pois.getPoiIds();

                // create a temporary list of pois, which need to be updated. Also, create string list for loading and
                // updating
                StringBuffer bufferLoad = new StringBuffer();
                StringBuffer bufferUpdate = new StringBuffer();
                Set<DetailedTourOrPoi> cacheElements = new HashSet<DetailedTourOrPoi>();

                for (int i = 0; i < poiIds.size(); i++) {
                    String id = poiIds.get(i);

                    // get from cache
                    try {
                        DetailedTourOrPoi inCache = mApi.receiveDetailedGsonFromInternalStorage(id);
                        if (inCache.getAudio() != null || inCache.getVideo() != null) {
                            // pass to results set
                            cacheElements.add(inCache);
                        }

                        // found in cache, needs to be updated
                        bufferUpdate.append(id);
                        bufferUpdate.append(",");
                    }
                    catch (Exception e) {
                        // not found in cache, need to be loaded to find out
                        bufferLoad.append(id);
                        bufferLoad.append(",");
                    }
                }

                // The trailing comma is trimmed, so "c," becomes "c". An empty list skips the web
                // request entirely.
                String listToLoad = bufferLoad.toString();
                if (listToLoad.endsWith(",")) {
                    listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
                }

                Set<DetailedTourOrPoi> elements = null;
                if (listToLoad.length() > 0) {
                    elements = mApi.receiveDetailedTourOrPoisFromWeb(listToLoad);
                }
                // A null or empty web result becomes an empty mutable set, so the removeAll and
                // addAll below always work.
                if (elements == null || elements.size() == 0) {
                    elements = new HashSet<DetailedTourOrPoi>();
                }

                // remove elements that do not have any valid mobile content from
                // results set
                HashSet<DetailedTourOrPoi> toRemove = new HashSet<DetailedTourOrPoi>();
                for (Iterator<DetailedTourOrPoi> iter = elements.iterator(); iter.hasNext();) {
                    DetailedTourOrPoi element = iter.next();
                    if (element == null || (element.getAudio() == null && element.getVideo() == null)) {
                        toRemove.add(element);
                    }

                    // cache also those that have no valid data
                    if (element != null) {
                        mApi.cacheDetailedGsonToInternalStorage(element.getId(), element);
                    }
                }

                // Removal happens before the cached elements are added. Those were already
                // filtered for media, so they are never dropped.
                elements.removeAll(toRemove);

                // add all elements from results cache
                elements.addAll(cacheElements);

                // put all pois that are already in cache in a list for a thread to update them
                String updateString = bufferUpdate.toString();
                if (updateString.endsWith(",")) {
                    updateString = updateString.substring(0, updateString.length() - 1);
                }

                final String idsToUpdate = updateString;
                Action.executeOnThread(new Runnable() {

                    public void run() {
                        Set<DetailedTourOrPoi> updateElements = mApi.receiveDetailedTourOrPoisFromWeb(idsToUpdate);
                        mApi.cacheDetailedGsonsToInternalStorage(updateElements);
                    }
                });

                // type-safe everything for return value
                results = new HashSet<TourOrPoi>();
                for (Iterator<DetailedTourOrPoi> iter = elements.iterator(); iter.hasNext();) {
                    results.add(iter.next());
                }
            }
            return results;
        }

        private void completeProtectedAreas(DetailedTourOrPoi element) {
            // Replaces the object's protected areas with the descriptions loaded for its regions
            // that are flagged as protected.
            if (element != null && element.hasRegions()) {
                ArrayList<RegionDescription> regionDescriptions = loadProtectedAreas(element.getRegions());
                element.setProtectedAreas(regionDescriptions);
            }
        }

        private void completeConditions(DetailedTourOrPoi element) {
            // Turns the condition id entries into full objects, taken from cache or web, and
            // stores them as the conditions.
            if (element != null && element.hasConditionIds()) {
                ArrayList<TourOrPoi> conditions = loadAdditionalObjects(element.getConditionIds());
                element.setConditions(conditions);
            }
        }

        private void completeRelatedObjects(DetailedTourOrPoi element) {
            // Related objects and the recommendations, transit and access tours below are replaced
            // in place by full objects. Each is skipped when its list is null or empty.
            if (element != null && element.getRelatedObjects() != null && element.getRelatedObjects().size() > 0) {
                element.setRelatedObjects(loadAdditionalObjects(element.getRelatedObjects()));
            }
        }

        private void completeTourRecommendations(DetailedTourOrPoi element) {
            if (element != null && element.getTourRecommendations() != null && element.getTourRecommendations().size() > 0) {
                element.setTourRecommendations(loadAdditionalObjects(element.getTourRecommendations()));
            }
        }

        private void completeTransitTours(DetailedTourOrPoi element) {
            if (element != null && element.getMountainHut() != null && element.getMountainHut().getTransitTours() != null
                    && element.getMountainHut().getTransitTours().size() > 0) {
                element.getMountainHut().setTransitTours(loadAdditionalObjects(element.getMountainHut().getTransitTours()));
            }
        }

        private void completeAccessTours(DetailedTourOrPoi element) {
            if (element != null && element.getMountainHut() != null && element.getMountainHut().getAccessTours() != null
                    && element.getMountainHut().getAccessTours().size() > 0) {
                element.getMountainHut().setAccessTours(loadAdditionalObjects(element.getMountainHut().getAccessTours()));
            }
        }

        private void completeWeather(DetailedTourOrPoi element) {
            // Weather is fetched only when the feature is enabled.
            if (AppProperties.weatherEnabled() && element != null) {
                Weather w = OAApiV1.instance(DetailsTabActivity.this).getWeather(element);
                element.setWeather(w);
            }
        }

        /**
         * returns a full list of detailed TourOrPoi objects for the given dummies
         */
        private ArrayList<TourOrPoi> loadAdditionalObjects(List<TourOrPoi> dummies) {
            List<String> idList = new ArrayList<String>();
            ArrayList<TourOrPoi> fullObjects = new ArrayList<TourOrPoi>();
            for (TourOrPoi dummy : dummies) {
                try {
                    // if in storage, add object to result, otherwise add to idList to
                    // be requested from the web
                    TourOrPoi tourOrPoi = mApi.receiveDetailedGsonFromInternalStorage(dummy.getId());
                    fullObjects.add(tourOrPoi);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    idList.add(dummy.getId());
                }
            }
            String[] idCollections = WebUtils.requestifyIdCollection(idList);
            for (int i = 0; i < idCollections.length; i++) {
                // get tours for idCollection
                Set<DetailedTourOrPoi> selection = mApi.receiveDetailedTourOrPoisFromWeb(idCollections[i]);
                if (selection != null && selection.size() > 0) {
                    // cache
                    mApi.cacheDetailedGsonsToInternalStorage(selection);
                    fullObjects.addAll(selection);
                }
            }
            return fullObjects;
        }

        /**
         * One description request is made for each region flagged as protected. A description is
         * kept only when it also reports a protected area.
         */
        private ArrayList<RegionDescription> loadProtectedAreas(List<Region> protectedAreas) {
            ArrayList<RegionDescription> result = new ArrayList<RegionDescription>();

            for (Region r : protectedAreas) {
                if (r.isProtectedArea()) {
                    RegionDescription regionDesc = OAApiV1.instance(DetailsTabActivity.this).getRegionDescription(r.getId());
                    if (regionDesc != null && regionDesc.isProtectedArea()) {
                        result.add(regionDesc);
                    }
                }
            }
            return result;
        }
    }

    //binds the activity to the media player service:
    public void initMultimediaSupport(){

        mMediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);

        mMediaPlayerView.setVisibility(View.VISIBLE);
        mMediaPlayerView.setOnPlayButtonClickedListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });

        if( currentObjectData.getAudio() != null) {

            mMediaPlayerView.setOnFwdButtonClickedListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Skips 15,000 ms (15 seconds) forward; the backward button passes −15,000.
                    onSpeedButtonClicked(15000);
                }
            });
            mMediaPlayerView.setOnBwdButtonClickedListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSpeedButtonClicked(-15000);
                }

            });

            mMediaPlayerView.setOnProgressChangedListener(new MediaPlayerView.OnProgressChangedListener() {

                @Override
                public void onProgressChanged(int progress, boolean fromUser) {
                    // Only seeks the user makes by dragging reach the service, so progress updates
                    // made by code do not cause seeks.
                    if (fromUser && mMediaPlayerServiceConnection != null) {
                        mMediaPlayerServiceConnection.seekTo(progress);
                    }
                }
            });

            // a reload keeps the connection that is already bound
            if (mMediaPlayerServiceConnection == null) {
                mMediaPlayerServiceConnection = new MediaPlayerServiceConnection(mMediaPlayerView);
            }
            Intent intent = new Intent(this, MediaPlayerService.class);

            startService(intent);
            this.bindService(intent, mMediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);

            // Runs right after binding, so a missing audio file brings up the download dialog as
            // soon as the object loads.
            initializeMediaPlayer();
        }
    }

    /**
     * For audio the button toggles between play and pause. Otherwise the video file is opened in
     * VideoViewActivity, with its file path in the "VIDEO_URI" extra. A missing file offers a
     * download instead.
     */
    private void onPlayButtonClicked(){

        if( currentObjectData.getAudio() != null) {
            // if AudioGuide:

            if (mMediaPlayerServiceConnection != null) {
                if (mMediaPlayerServiceConnection.isPlaying()) {
                    pause();
                }
                else {
                    play();
                }
            }
        }else{
            // if Video Guide:

            try {
                // throws if the file is missing
                File videoFile = getMultimediaFile();

                Intent intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra("VIDEO_URI", videoFile.getPath());
                startActivity(intent);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showMissingMultimediaFileDialog(getMultimediaFilename());
            }
        }

    }

    /**
     * ms is a relative offset; a negative value seeks backwards.
     */
    private void onSpeedButtonClicked(int ms){

        if (mMediaPlayerServiceConnection != null) {
            mMediaPlayerServiceConnection.seek(ms);
        }
    }

    /**
     * Hands the local audio file to the player only while no file has been set. A missing file
     * opens the download dialog instead of failing.
     */
    public void initializeMediaPlayer(){
        if( !mMediaPlayerServiceConnection.isPlayerInitialized()) {
            try {
                File audioFile = getMultimediaFile();

                mMediaPlayerServiceConnection.setFileUri(Uri.fromFile(audioFile));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showMissingMultimediaFileDialog(getMultimediaFilename());
            }
        }
    }

    /**
     * Builds the path as cache directory, separator and encoded filename. Throws
     * FileNotFoundException when the cache directory is null or the file does not exist, which
     * every caller turns into the download dialog.
     */
    private File getMultimediaFile()throws FileNotFoundException{

        File file = null;
        File cacheDir = MyApplication.getAlpRegioCacheDirectory();
        if (cacheDir != null) {
            file = new File(cacheDir + File.separator + getEncodedMultimediaFilename());
        }

        // if file exists, return it:
        if( file != null && file.exists()){
            return file;
        }else {
            throw new FileNotFoundException();
        }

    }

    private void play() {

        // When no file is set yet (e.g. just downloaded), it is handed to the player first.
        if (!mMediaPlayerServiceConnection.isPlayerInitialized()) {
            // play() can run after a download finished while the player still has no file, so the
            // file is handed over first.
            initializeMediaPlayer();
        }
        mMediaPlayerServiceConnection.play();
    }

    private void pause() {

        mMediaPlayerServiceConnection.pause();
    }

    private void showMissingMultimediaFileDialog(final String filename) {

        // Audio takes precedence, matching getMultimediaFilename, so the message names the same
        // kind of file that is offered for download.
        int msgResourceId = currentObjectData.getAudio() != null ?
                R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_ :
                R.string.Der_Videokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Hinweis)
                .setMessage(msgResourceId)
                .setCancelable(false)
                .setPositiveButton(R.string.Herunterladen, new DialogInterface.OnClickListener() {

                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                                        @SuppressWarnings("unused") int id) {

                        // Start async task to download audio or video file
                        mDownloadFileTask = new DownloadFileTask(DetailsTabActivity.this, false);
                        mDownloadFileTask.runOnThreadPool("audio", filename);
                    }
                })
                .setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When an object has both audio and video, the audio name wins.
     */
    private String getMultimediaFilename() {
        return currentObjectData.getAudio() != null ?
                currentObjectData.getAudio() :
                currentObjectData.getVideo();
    }

    private String getEncodedMultimediaFilename() {
        String filename = getMultimediaFilename();

        String encodedFilename = null;
        try {
            // URLEncoder turns a space into "+", and replace makes it "%20". For example, "my
            // track.mp3" becomes "my%20track.mp3". A "+" already in the name is encoded as "%2B"
            // first, so only spaces are affected.
            encodedFilename = URLEncoder.encode(filename, "utf-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e) {
        }
        return encodedFilename;
    }

    /**
     * mmPois may be null when the object has no POIs. The binding is released on a reload and in
     * onDestroy.
     */
    public void initLocalServiceConnector(Set<TourOrPoi> mmPois) {
        // The previous binding is released before the connector is replaced, so the old connection
        // is not left bound when a reload creates a new one.
        if (localServiceConnector != null && localServiceConnector.isBoundToService()) {
            unbindService(localServiceConnector);
        }
        LocalServiceOptions options = new LocalServiceOptions(mmPois);
        localServiceConnector = new LocalServiceConnector(this, options);

        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, localServiceConnector, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startOfflineSaving() {
        // Default listener: a finished save rebuilds the menu, reloads the object and sets
        // RESULT_OK with FORCE_REFRESH. A caller that used SHOW_DETAILS_REQUEST then reloads too.
        // Failure and cancel do nothing here.
        startOfflineSaving(new ISaveOfflineListener() {

            @Override
            public void onSavingFinished() {
                // init menu
                supportInvalidateOptionsMenu();

                // force refresh
                mLoadElementTask = new LoadElementTask(DetailsTabActivity.this);
                mLoadElementTask.runOnThreadPool(mObjectId);

                Intent result = new Intent();
                result.putExtra("FORCE_REFRESH", true);
                setResult(RESULT_OK, result);
            }

            @Override
            public void onSavingFailed(int messageResourceId) {
            }

            @Override
            public void onSavingCanceled() {
            }
        });
    }

    @Override
    public void startOfflineSaving(ISaveOfflineListener listener) {
        // Requires loaded data. The object is flagged as checked in the list view before the save
        // starts.
        currentObjectData.setCheckedInListView(true);
        // start SaveContentsTask accordingly
        if (mSaveContentsTask != null) {
            // Any save that is still running is cancelled, so only the newest task reports to its
            // listener.
            mSaveContentsTask.cancel(false);
        }
        mSaveContentsTask = new SaveContentsTask(this);
        mSaveContentsTask.setListener(listener);
        mSaveContentsTask.run(currentObjectData);
    }

}
