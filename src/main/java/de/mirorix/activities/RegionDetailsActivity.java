/*
 * Shows the description of one region in a web-view fragment. onCreate takes the region id from
 * the "objectId" extra and starts LoadRegionTask. That task fetches the description and, when it
 * lists top-ten tour ids, loads those tours, from internal storage first and then from the web for
 * any missing ones. The fragment is given the data once on the background thread and again on the
 * main thread, where the title is also set. A failed load shows a dialog whose OK button closes
 * the activity, and onDestroy cancels a pending task.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.fragments.RegionWebViewFragment;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Id;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RegionDetailsActivity extends ActionBarFragmentActivity{
	
	/**
	 * Set only in onPostExecute; a new instance starts with it null, so a load starts on every
	 * creation, including after a configuration change.
	 */
	private RegionDescription mRegion;
   private String mRegionId;
	private LoadRegionTask mLoadRegionTask;
   private String mHeaderText;
   

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState, Window.FEATURE_INDETERMINATE_PROGRESS);
      setContentView(R.layout.fragment_activity);
      
      //read incomming args
      mHeaderText = getIntent().getStringExtra("headerText");
      if (mHeaderText != null)
         setActionBarTitle(mHeaderText);
      mRegionId = getIntent().getStringExtra("objectId");
      
      //load region details
      
      if (mRegion == null) {
         // The task is kept in a field so that onDestroy can cancel it.
         mLoadRegionTask = new LoadRegionTask(this, mRegionId);
         mLoadRegionTask.runOnThreadPool();
      }
      
      // add first fragment on startup
		if (savedInstanceState == null) {
			// The fragment is added only on a fresh start; after recreation the fragment manager
			// restores it, and getRegionWebViewFragment finds it.
			RegionWebViewFragment regionFragment = new RegionWebViewFragment();
         setAsFirstFragment(regionFragment);
		}
   }
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   if (mLoadRegionTask != null){
	      // Cancels with interruption so that the background fetch does not outlive the activity.
	      mLoadRegionTask.cancel(true);
	      mLoadRegionTask = null;
	   }
	}
	
   
	private RegionWebViewFragment getRegionWebViewFragment() {
		return getFragment(RegionWebViewFragment.class);
	}

	/**
	 * Background task for fetching and loading the details of a region and its top 10 tours.
	 * 
	 */
	private class LoadRegionTask extends
			LoadWithProgressTask<Void, Void, RegionDescription> {

		private String mRegionId;
		private OAApiV1 mApi;

		public LoadRegionTask(Activity activity, String regionId) {
			super(activity);
			mRegionId = regionId;
			mApi = OAApiV1.instance(activity);
		}
		
		@Override
		protected void onDialogCancelled() {
			getActivity().finish();
		}

		@Override
		protected RegionDescription doInBackground(Void... params) {
			// A null description means the load failed, which onPostExecute turns into the error
			// dialog.
			RegionDescription regionDesc = mApi.getRegionDescription(mRegionId);
			if (regionDesc != null) {
				if (regionDesc.hasTopTenTourIds()) {
               ArrayList<TourOrPoi> tops = loadTours(regionDesc.getTopTenTourIds());
               regionDesc.setTopTenTours(tops);
            }
            // Gives the fragment the data while still on the background thread, before
            // onPostExecute delivers it again on the main thread.
            RegionWebViewFragment fragment = getRegionWebViewFragment();
            if (fragment != null)
               fragment.onDataLoadedAsync(regionDesc);
			} else
				regionDesc = null;				
			return regionDesc;
		}

		@Override
		protected void onPostExecute(RegionDescription result) {
			super.onPostExecute(result);

			if (result != null) {
				mRegion = result;
				getSupportActionBar().setTitle(result.getTitle());
				RegionWebViewFragment fragment = getRegionWebViewFragment();
				if (fragment != null)
					fragment.onDataLoaded(result);
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						RegionDetailsActivity.this);
				builder.setTitle(R.string.Verbindungsfehler)
						.setMessage(
								R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										RegionDetailsActivity.this.finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}
      
      

      /**
       * Builds the tour list, cached entries first. An id whose cached copy cannot be read counts
       * as missing. The missing ids are grouped into request strings by requestifyIdCollection and
       * fetched from the web one string at a time, and each non-empty batch is cached and
       * appended. For example, with 10 ids of which 7 are cached, the result holds those 7
       * followed by whatever the web returns for the other 3; ids found in neither place are
       * dropped.
       */
      private ArrayList<TourOrPoi> loadTours(List<Id> tourIds) {

         List<String> missingDetails = new ArrayList<String>();
         ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();
         
         for (Id entry : tourIds) {
            try {
               final TourOrPoi t = mApi.receiveDetailedGsonFromInternalStorage(entry.getId());
               result.add(t);
            } catch (Exception e) {
               e.printStackTrace();
               missingDetails.add(entry.getId());
            }
         }

         String[] idCollections = WebUtils.requestifyIdCollection(missingDetails);
         Set<DetailedTourOrPoi> tours = null;
         for (int i = 0; i < idCollections.length; i++) {
            tours = mApi.receiveDetailedTourOrPoisFromWeb(idCollections[i]);
            if (tours != null && tours.size() > 0) {
               mApi.cacheDetailedGsonsToInternalStorage(tours);
               result.addAll(tours);
            }
         }                
         return result;
      }
	}
}
