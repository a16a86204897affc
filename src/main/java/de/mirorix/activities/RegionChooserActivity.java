/*
 * Lets the user pick a region from a region tree fetched through OAApiV1, shown under three
 * action-bar tabs (list, geographic spinner, search) whose fragments share one content container.
 * onCreate reads the intent extras, builds the tabs and starts LoadRegionTreeTask. When that task
 * finishes, it hands the flat region list and the tree to whichever fragment is showing, then
 * starts CheckContentTask. That task marks regions without content for the chosen categories and
 * tells the fragment to refresh. setSelection turns a chosen region into either a result for the
 * calling activity or a category detail list; fragments can also read the shared tree and the
 * hide-empty flag back through the public getters.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.IRegionChooserFragment;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.fragments.RegionSearchFragment;
import de.mirorix.fragments.RegionSpinnerFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Receives tab changes through GlobalTabListener so that the keyboard can be hidden whenever the
 * user switches tabs.
 */
public class RegionChooserActivity extends SherlockFragmentActivity implements ActionBarManager.GlobalTabListener {
   
   /**
    * Tags under which each TabListener registers its fragment.
    */
   private static final String REGION_TAB_TAG = "tag_regions";
   private static final String GEO_TAB_TAG = "tag_geo";
   private static final String SEARCH_TAB_TAG = "tag_search";

   /**
    * Intent extra keys read in onCreate; the category and tree-type keys are also reused when
    * building the detail-list intent in setSelection.
    */
   public static final String HEADER_TEXT_KEY = "headerText";
   public static final String SOURCE_IDS_KEY = "source_ids";
   public static final String SELECTED_REGION_ID_KEY = "selectedRegionId";
   public static final String TREE_TYPE_KEY = "treeType";
   
   public static final String CATEGORY_NAME_KEY = "categoryName";
   public static final String CATEGORY_IDS_KEY = "categoryIds";
   
   
   //tree and request params
   private TreeType mTreeType;
   /**
    * Display name of the category, passed on as the header text of the detail list.
    */
   private String mCategoryName;
   /**
    * Kept in its raw comma-separated form because setSelection forwards it unchanged, while
    * mCategoryIds holds the split parts.
    */
   private String mCategoryIdsString;
   private String[] mCategoryIds;
   /**
    * Stays null when the extra is absent and is passed as-is to getRegionIdsOfCategory.
    */
   private String[] mSourceIds;
   private String mHeaderText;

   //tree, api and selection props
   private OAApiV1 mApi;
   /**
    * Handed to cleanUpRegionTree together with the tree and then passed to fragments; it is never
    * replaced, so getAllRegions always returns the same list instance.
    */
   private List<Region> mAllRegions;
   /**
    * Written on the loader's background thread and null until that load ends, so readers must cope
    * with null.
    */
   private List<Region> mRegionTree;
   private String mSelectedRegionId;   
   
   //ui props
   private boolean mFlagHideEmptyRegions = false;
   /**
    * Owns the tab navigation; it is set up in createAndAddTabs and also consulted for home-as-up
    * in onOptionsItemSelected.
    */
   private ActionBarManager mActionBarManager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.region_chooser_activity);

      mApi = OAApiV1.instance(this);
      mAllRegions = new ArrayList<Region>();
      
      //parse incomming args
   	String treeType = getIntent().getStringExtra(TREE_TYPE_KEY);
   	// valueOf throws IllegalArgumentException for a name that is not a TreeType constant; a
   	// missing extra simply leaves the tree type null.
   	mTreeType = (treeType != null) ? TreeType.valueOf(treeType) : null;
     
   	mCategoryName = getIntent().getStringExtra(CATEGORY_NAME_KEY);
   	
   	mCategoryIdsString = getIntent().getStringExtra(CATEGORY_IDS_KEY);
   	// For example, "12,34" becomes {"12", "34"}; one array entry per id is later queried in
   	// CheckContentTask.
   	mCategoryIds = mCategoryIdsString != null ? mCategoryIdsString.split(",") : null;
   	
	   mHeaderText = getIntent().getStringExtra(HEADER_TEXT_KEY);
   	
   	if (getIntent().hasExtra(SOURCE_IDS_KEY))
         mSourceIds = getIntent().getStringArrayExtra(SOURCE_IDS_KEY);
   	if (getIntent().hasExtra(SELECTED_REGION_ID_KEY))
         mSelectedRegionId = getIntent().getStringExtra(SELECTED_REGION_ID_KEY);
      
   	//create tabs
      mActionBarManager = new ActionBarManager(this);
      // Tabs are built before the load starts, so a fragment may be on screen before any region
      // data exists.
      createAndAddTabs();
      
      //set header text
      if (mHeaderText != null)
         getSupportActionBar().setTitle(mHeaderText);           
      
      //load regions
      if (mRegionTree == null)
         new LoadRegionTreeTask(this).runOnThreadPool();
   
   }
   
   
   /**
    * Adds the tabs in the fixed order regions, geographic, search. Only the geographic tab
    * receives the preselected region id, as fragment arguments. init runs after all three tabs are
    * added, and the global listener is attached last.
    */
   private void createAndAddTabs() {
      Bundle geoTabArgs = new Bundle();
      if (mSelectedRegionId != null)
         geoTabArgs.putString(SELECTED_REGION_ID_KEY, mSelectedRegionId);
      
      mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(
            getString(R.string.Regionen)),
            new TabListener<RegionListFragment>(this, REGION_TAB_TAG,
            RegionListFragment.class));
      
      mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(
            getString(R.string.Geografisch)),
            new TabListener<RegionSpinnerFragment>(this, GEO_TAB_TAG,
            RegionSpinnerFragment.class, geoTabArgs));
      
      mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(
            getString(R.string.Suche)),
            new TabListener<RegionSearchFragment>(this, SEARCH_TAB_TAG,
            RegionSearchFragment.class));

      mActionBarManager.init(getSupportActionBar());

      mActionBarManager.setGlobalTabListener(this);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.regionchooseractivity_menu, menu);
      
      // The hide-empty toggle is offered only when categories were given, since only then does
      // CheckContentTask mark regions; its check state is restored from the flag each time the
      // menu is rebuilt.
      menu.findItem(R.id.regionchooseractivity_check_content).setVisible(isCategorySelected())
      	.setChecked(mFlagHideEmptyRegions);
      
      //hide submenu if it has no visible items
      MenuItem submenu = menu.findItem(R.id.regionchooseractivity_submenu_mehr);
      // Hides the overflow submenu when none of its items are visible, so no empty menu entry is
      // shown.
      submenu.setVisible(submenu.getSubMenu().hasVisibleItems());
      
      return true;
   }

   /**
    * Turns the result intent from a fragment into an action; an intent without a "regionId" extra
    * does nothing when there is no calling activity.
    */
   public void setSelection(Intent resultIntent) {

   	// getCallingActivity is non-null only when this activity was started for a result, in which
   	// case the caller receives the intent unchanged.
   	if(getCallingActivity() != null) {    		
   		
   		setResult(RESULT_OK, resultIntent);  
   		finish();      
   		
   	} else {
   		
   		if(resultIntent.hasExtra("regionId")) {
   			
   			final Intent intent = new Intent(this, DetailListTabActivity.class);
   			intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
   			intent.putExtra(CATEGORY_IDS_KEY, mCategoryIdsString);
            intent.putExtra(TREE_TYPE_KEY, mTreeType != null ? mTreeType.name() : null);
   			intent.putExtra("headerText", mCategoryName);
   			
   			String regionId = resultIntent.getStringExtra("regionId");   				   			
   			
   			// For the current-location choice, the detail list opens only after LocationLoader
   			// reports a location, starting on the distance tab with the Location itself as an
   			// extra; the intent is final so that the listener can fill and start it later.
   			if(regionId != null && regionId.equals("useUserLocationAsRegion")) {
               
   				LocationLoader loader = new LocationLoader(this);
   				loader.setListener(new LocationLoader.ILocationLoaderListener() {
   					
   					@Override
   					public void onLocationLoaded(Location currentLocation) {

   						intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
   						intent.putExtra("useUserLocationAsRegion", currentLocation);
   						startActivity(intent);
   					}
   				});
   				
   				loader.loadUserLocation();

   			} else {
   				
   				intent.putExtra("startTabKey", DetailListPreselectedTab.RANKING.name());

   				// A null id or "useAllRegions" adds no "regions" extra, so the list opens on the
   				// ranking tab without being limited to one region.
   				if(regionId != null && !regionId.equals("useAllRegions"))
   					intent.putExtra("regions", new String[] {regionId});
   				startActivity(intent);
   			}
   		}
   	}
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      
      // Runs for every menu item before the switch, so home-as-up is handled even though it falls
      // through to the default branch.
      mActionBarManager.handleHomeAsUp(item);
      
      switch (item.getItemId()) {
         case R.id.regionchooseractivity_check_content:
            // Flips the toggle and stores its new state. The current fragment then gets the same
            // data again with the new flag, so it can redraw without a reload.
            item.setChecked(!item.isChecked());
            mFlagHideEmptyRegions = item.isChecked();
            IRegionChooserFragment rFrag = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            if (rFrag != null)
               rFrag.onElementsLoaded(mAllRegions, mRegionTree, mFlagHideEmptyRegions);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   
   public List<Region> getAllRegions() {
      return mAllRegions;
   }

   public List<Region> getRegionTree() {
      return mRegionTree;
   }

   public boolean shouldHideEmptyRegions() {
      return mFlagHideEmptyRegions;
   }

   /**
    * True only when at least one category id was parsed from the intent.
    */
   public boolean isCategorySelected() {
      return mCategoryIds != null && mCategoryIds.length>0;
   }


   /**
    * Loads the region tree behind a progress dialog; cancelling the dialog closes the activity,
    * because the chooser has nothing to show without the tree.
    */
   private class LoadRegionTreeTask extends LoadWithProgressTask<Void, Void, Void> {

      public LoadRegionTreeTask(Activity fromActivity) {
         super(fromActivity);
      }
      
      @Override
      protected void onDialogCancelled() {
         getActivity().finish();
      }
      
      @Override
      protected Void doInBackground(Void... arg) {
         // Runs off the main thread and assigns the outer fields directly; they are read back in
         // onPostExecute on the main thread.
         mRegionTree = mApi.getRegionTree();
         mApi.cleanUpRegionTree(mRegionTree, mAllRegions);
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         Log.e(getClass(), "Loaded " + mAllRegions.size());
         
            
         //notify fragment
         IRegionChooserFragment rFrag = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
         // No fragment may be attached yet, in which case none is notified here. CheckContentTask
         // starts only after this point because it walks mRegionTree, which must already be
         // loaded.
         if (rFrag != null){
            Log.e(getClass(), "Regions added to fragment");
            rFrag.onElementsLoaded(mAllRegions, mRegionTree, mFlagHideEmptyRegions);
         }
         
         //run checkContent task
         new CheckContentTask().runOnThreadPool();
      }
   }


   /**
    * Marks a three-level tree (top, region, subregion). A subregion has content only if its top
    * and region had content before this pass and its id is in the category union. A parent has
    * content when at least one child does. Example: one top with three subregions, where only the
    * second is in the union, marks that one true and the other two false; countNoContentAll is 2,
    * not 3, so the region is true; countNoContent is 0, not 1, so the top is true.
    */
   private class CheckContentTask extends AsynchronousTask<Void, Void, Void>{
   	
      @Override
      protected Void doInBackground(Void... params) {
         // Without category ids nothing is marked, but onPostExecute still notifies the fragment.
         if (mCategoryIds == null) {
            Log.e(getClass(), "Aborted blankout task cause categoryId is missing" );
            return null;
         }

         // Union of region ids over every category; categories whose lookup returns null add
         // nothing.
         HashSet<String> regionIds = new HashSet<String>();
         for(int i = 0; i < mCategoryIds.length; i++){
            //check which regions contain the chosen category
            HashSet<String> regionIdsOfCategory = mApi.getRegionIdsOfCategory(mCategoryIds[i], mSourceIds);
            if (regionIdsOfCategory != null)
               regionIds.addAll(regionIdsOfCategory);
         }
         
         // An empty union leaves every content flag untouched rather than blanking the whole tree.
         if (regionIds.size() > 0 && mRegionTree != null) {
            //blank out all regions with no tours that fit to the given category ids
            Log.e(getClass(), "got regions ids of category");
            for (int rl = 0; rl < mRegionTree.size(); rl++) {
               Region top = mRegionTree.get(rl);
               ArrayList<Region> regions = top.getRegion();
               int countNoContent = 0;
               for (int gl = 0; gl < regions.size(); gl++) {
                  Region region = regions.get(gl);
                  ArrayList<Region> subRegions = region.getRegion();
                  int countNoContentAll = 0;
                  for (int l = 0; l < subRegions.size(); l++) {
                     Region r = subRegions.get(l);
                     String regionId = r.getId();
                     
                     if (top.hasContent() && region.hasContent() && regionIds.contains(regionId))
                        r.setHasContent(true);
                     else {
                        r.setHasContent(false);
                        countNoContentAll++;
                     }
                  }
                  // A region with no subregions has 0 == 0 here and is therefore marked without
                  // content; an empty top is treated the same way below.
                  if (countNoContentAll != subRegions.size())
                     region.setHasContent(true);
                  else
                     region.setHasContent(false);
                  
                  if (!region.hasContent())
                     countNoContent++;
               }
               if (countNoContent != regions.size())
                  top.setHasContent(true);
               else
                  top.setHasContent(false);
            }
         }
         
         return null;
      }

      /**
       * Fires whether or not any region was marked, so the fragment refreshes in both cases.
       */
      @Override
      protected void onPostExecute(Void result) {
         Log.e(getClass(), "blank out task finished");
         //notify fragment
         IRegionChooserFragment rFrag = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
         if (rFrag != null)
            rFrag.onRegionContentChecked();
      }
   }


   /**
    * Hides the soft keyboard left open by a focused view, so that it does not stay over the newly
    * selected tab; HIDE_NOT_ALWAYS leaves a keyboard the user forced open.
    */
   @Override
   public void onTabSelected(String tabTag) {
   	View view = this.getCurrentFocus();
   	if(view != null){  
   		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 		
   		inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
   	}   		
	}

}
