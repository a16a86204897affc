/*
 * Lets the user walk a category tree, loaded in the background through OAApiV2, one level at a
 * time as CategoryListFragments. onCreate sets up the background image, the weighted layout and an
 * optional AdMob banner, then reads the source, region, header, root-id, all-option and tree-type
 * extras before calling showRoot. LoadTreeTask fetches the tree; on success the listener narrows
 * mRoot to the requested subtree when it is found and shows its children. On failure, a dialog
 * that cannot be cancelled finishes the activity. Picking an entry either goes down a level,
 * returns ids to a calling activity, opens the region chooser or opens the detail list, and
 * orientation changes re-split the weights between the top placeholder and the fragment container.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.NavigationLayout;
import de.mirorix.fragments.CategoryListFragment;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.images.ImageLoader;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

public class CategoryChooserActivity extends ActionBarFragmentActivity implements CategoryListFragment.ICategoryChooserListener {

	/**
	 * LoadTreeTask calls this from onPostExecute, and only with a non-null tree.
	 */
	private interface ITreeLoadedListener {
		/**
		 * Called after treeloading was completed
		 * 
		 * @param tree
		 *            the loaded Tree
		 */
		void onTreeLoaded(CategoryItem tree);
	}

	/**
	 * Stays null until the tree loads; it then holds the subtree for mRootCategoryId, or the whole
	 * tree when that id is absent or not found.
	 */
	private CategoryItem mRoot;
	private String mHeaderText;
	private TreeType mTreeType;

	private NavigationLayout mLayoutSettings;
	/**
	 * Weight sum of the background layout, 100 plus the top no-content ratio; the portrait weights
	 * below leave marginBottom of this sum unassigned here.
	 */
	private float mWeight;
	private float mNoContentTopPercent;
	private ImageView mBackgroundImageView;

	private View mFragmentContainer;

	private View mPlaceHolderViewTop;
	private AdView adView;
	private RelativeLayout adViewLayout;

	private String[] mRegionIds;
	private String mRootCategoryId;
	private boolean mAddAllOption;
	private String[] mSourceIds;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_chooser_activity);

		mFragmentContainer = findViewById(R.id.fragment_container);

		mBackgroundImageView = (ImageView) findViewById(R.id.submenulist_background_image);

		mLayoutSettings = AppProperties.getMenuLayoutSettings().getCategoryScreenLayout();

		// Setting the background image
		ImageLoader.setFullscreenImage(this, mBackgroundImageView, mLayoutSettings.getBackgroundImageResId());

		// A top-aligned image is padded at the top by the scaling padding minus the action bar
		// height; otherwise it gets bottom padding that accounts for the action bar.
		if (mLayoutSettings.alignBackgroundImageOnTop()) {
			mBackgroundImageView.setPadding(
					0,
					DimensionUtils.getPaddingForCorrectScaling(this) - DimensionUtils.getActionBarHeight(this), 0, 0);
		} else {
			mBackgroundImageView.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScalingWithActionBar(this));
		}

		mNoContentTopPercent = DimensionUtils.getNoContentSpaceRatioWithActionBar(this);
		// For example, a ratio of 12 gives a weight sum of 112.
		mWeight = 100 + mNoContentTopPercent;

		// get the backgroundlayout of the current Activity
		LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.submenu_linear_weighted_navigation);
		backgroundLayout.setWeightSum(mWeight);

		// set the placeholders
		mPlaceHolderViewTop = findViewById(R.id.submenu_placeholderTop);
		setNeededBackgroundColor(getResources().getConfiguration());

		if (AppProperties.includeAdMob()) {
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_id));
			adView.setAdSize(AdSize.BANNER);

			adViewLayout = (RelativeLayout) findViewById(R.id.submenulistAdViewLayout);
			adViewLayout.addView(adView);

			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					// The ad layout is made visible only once an ad has actually loaded, if it was
					// GONE.
					if (adViewLayout != null && adViewLayout.getVisibility() == View.GONE) {
						adViewLayout.setVisibility(View.VISIBLE);
					}
				}

			});

			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);

			new AdsFullscreenManager(this);
		}

		if (getIntent().hasExtra("source_ids")) {
			mSourceIds = getIntent().getStringArrayExtra("source_ids");
		}

		if (getIntent().hasExtra("regions")) {
			mRegionIds = getIntent().getStringArrayExtra("regions");
		}

		mHeaderText = getIntent().getStringExtra("headerText");
		setActionBarTitle(mHeaderText);
		mRootCategoryId = getIntent().getStringExtra("categoryRootId");
		mAddAllOption = getIntent().getBooleanExtra("addAllOption", false);

		String treeTypeName = getIntent().getStringExtra("treeType");
		// The intent must carry a valid TreeType name, because valueOf throws on null or on
		// unknown names.
		mTreeType = TreeType.valueOf(treeTypeName);

		showRoot(mTreeType);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mirorix.fragments.CategoryListFragment.ICategoryChooserListener#
	 * onSelectCategoryRequest(java.lang.String, java.lang.String)
	 */
	@Override
	public void onSelectCategoryRequest(String id, String name) {
		// Ids are looked up under mRoot, so after narrowing only entries inside the chosen subtree
		// can be found.
		CategoryItem category = mRoot.findById(id);
		if (category != null) {
			// Entries with children open the next level, unless the name starts with the
			// R.string.Alles_in text; such entries select the whole category instead.
			if (category.hasChildren() && !name.startsWith(getString(R.string.Alles_in))) {
				openCategoryList(category);
			} else if (getCallingActivity() != null) {
				Intent intent = new Intent();
				intent.putExtra("categoryIds", category.getIdOrChildIds());
				intent.putExtra("categoryName", name);
				setResult(RESULT_OK, intent);
				finish();
			} else if (mRegionIds == null && AppProperties.includeRegionFilter()) {
				Intent intent = new Intent(this, RegionChooserActivity.class);
				intent.putExtra("treeType", mTreeType.name());
				intent.putExtra("categoryName", name);
				intent.putExtra("categoryIds", category.getIdOrChildIds());
				intent.putExtra("headerText", getString(R.string.Region_waehlen));
				startActivity(intent);
			} else {
				// Otherwise the detail list opens directly, passing on the region and source
				// filters when they were given.
				Intent intent = new Intent(this, DetailListTabActivity.class);
				intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
				intent.putExtra("treeType", mTreeType.name());
				intent.putExtra("categoryIds", category.getIdOrChildIds());
				intent.putExtra("headerText", name);
				if(mRegionIds != null) {
					intent.putExtra("regions", mRegionIds);
				}
				if( mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}
				startActivity(intent);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNeededBackgroundColor(newConfig);
	}

	private void setNeededBackgroundColor(Configuration configuration) {
		// In landscape, the top placeholder gets zero weight, the container gets 100 and the
		// background image is hidden.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					0, 0);
			mPlaceHolderViewTop.setLayoutParams(params);

			params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 100);
			mFragmentContainer.setLayoutParams(params);

			mBackgroundImageView.setVisibility(View.GONE);

		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e(getClass(), " " + mLayoutSettings.getMarginTop() + " " + mLayoutSettings.getMarginBottom());

			// Portrait trace with ratio 10, marginTop 20, marginBottom 5: if not top-aligned, top
			// is 30 and the container is 75; if top-aligned, top is 20 and the container is 85.
			// Either way the two add up to 105 of the 110 weight sum.
			boolean noCorrectScale = mLayoutSettings.alignBackgroundImageOnTop()
					|| mLayoutSettings.getMarginTop() == 0;
			float weight = noCorrectScale ? mLayoutSettings.getMarginTop() : mNoContentTopPercent
					+ mLayoutSettings.getMarginTop();

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
			mPlaceHolderViewTop.setLayoutParams(params);

			weight = 100 - mLayoutSettings.getMarginTop() - mLayoutSettings.getMarginBottom()
					+ (noCorrectScale ? mNoContentTopPercent : 0);

			params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);

			mFragmentContainer.setLayoutParams(params);

			mBackgroundImageView.setVisibility(View.VISIBLE);
		}
	}

	private void showRoot(TreeType type) {
		// A tree that is already loaded is shown again; otherwise it is fetched asynchronously
		// first.
		if (mRoot != null) {
			openCategoryList(mRoot);
		} else {
			LoadTreeTask task = new LoadTreeTask(this);
			task.setListener(new ITreeLoadedListener() {
				@Override
				public void onTreeLoaded(CategoryItem tree) {
					// Narrows to the configured root category; the fallback below uses the whole
					// tree when the id is missing or not found.
					if (mRootCategoryId != null) {
						mRoot = tree.findById(mRootCategoryId);
					}
					if (mRoot == null) {
						mRoot = tree;
					}
					openCategoryList(mRoot);
				}
			});
			// The tree type becomes params[0] in doInBackground.
			task.runOnThreadPool(type);
		}
	}

	private void openCategoryList(CategoryItem category) {
		Bundle bundle = new Bundle();
		bundle.putString("header", mHeaderText);
		// Ids and names are passed as parallel lists, both built with the same mAddAllOption flag.
		bundle.putStringArrayList("categoryIds", category.getChildrenIds(mAddAllOption));
		bundle.putStringArrayList("categoryNames", category.getChildrenNames(mAddAllOption, getString(R.string.Alles_in)));

		Fragment fragment = new CategoryListFragment();
		fragment.setArguments(bundle);
		// The tree root or the configured root category goes through setAsFirstFragment; deeper
		// levels use setFragment.
		setFragment(fragment, category.isRoot() || category.getId().equals(mRootCategoryId));
	}

	private void setFragment(Fragment fragment, boolean isRoot) {
		if (isRoot) {
			super.setAsFirstFragment(fragment);
		} else {
			super.setFragment(fragment);
		}
	}

	private class LoadTreeTask extends AsynchronousTask<TreeType, Object, CategoryItem> {

		private OAApiV2 mApiV2;
		private ITreeLoadedListener mListener;

		/**
		 * constructor
		 * 
		 * @param context
		 *            the Android Context
		 */
		public LoadTreeTask(Context context) {
			mApiV2 = OAApiV2.instance(context);
		}

		/**
		 * adds a listener to this task
		 * 
		 * @param listener
		 *            the listener
		 */
		public void setListener(ITreeLoadedListener listener) {
			mListener = listener;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * de.mirorix.framework.AsynchronousTask#doInBackground(java.lang.Object
		 * [])
		 */
		@Override
		protected CategoryItem doInBackground(TreeType... params) {
			// Runs off the UI thread and passes the activity as the context.
			return mApiV2.getCategoryTree(CategoryChooserActivity.this, params[0]);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see de.mirorix.framework.AsynchronousTask#onPostExecute(java.lang.
		 * Object)
		 */
		@Override
		protected void onPostExecute(CategoryItem result) {
			// A null tree counts as a loading failure; since the dialog cannot be cancelled, only
			// OK closes it, and OK finishes the activity.
			if (result == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CategoryChooserActivity.this);
				String titleText = getString(R.string.Verbindungsfehler);
				String dataFailureText = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);

				builder.setTitle(titleText)
						.setMessage(dataFailureText)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								finish();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			} else if (mListener != null) {
				mListener.onTreeLoaded(result);
			}
		}
	}

}
