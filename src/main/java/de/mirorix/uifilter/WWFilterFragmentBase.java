/*
 * Holds a what-where choice and lets the user make it: the what and where buttons start chooser
 * activities for a result, onActivityResult stores the returned ids and names, updates the button
 * texts and tells the listener, and the find button starts the object list for the choice. The
 * four chosen values start from the fragment arguments and survive recreation through the saved
 * state, under the same keys. The tree type, category root and source ids stay in the arguments
 * and are only passed on to the started activities.
 */
package de.mirorix.uifilter;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;

/**
 * The what-where filter: what (categories, chosen in the CategoryChooserActivity) and where (a
 * region, chosen in the RegionChooserActivity); "find" lists the objects of that choice.
 */
public class WWFilterFragmentBase extends SherlockFragment implements View.OnClickListener {

	/**
	 * Request codes that tell onActivityResult which chooser answered.
	 */
	private static final int REQUEST_WHAT = 1;
	private static final int REQUEST_WHERE = 2;

	/**
	 * Set through setWWFilterFragmentListener or, failing that, taken from the activity in
	 * onAttach; while null, choices are shown on the buttons but not reported.
	 */
	private IWWFilterFragmentListener mListener;
	private Button mWhatButton;
	private Button mWhereButton;
	/**
	 * A null id means no choice: a null what id blocks find, while a null where id lists without a
	 * region.
	 */
	private String mWhatId;
	private String mWhatName;
	private String mWhereId;
	private String mWhereName;

	/**
	 * The tree type goes in by its enum name and is read back as a plain string in onClick; the
	 * what and where values are the initial choice that onCreate reads when there is no saved
	 * state.
	 */
	public static WWFilterFragmentBase newInstance(TreeType treeType, String categoryRootId, String[] sourceIds,
			String whatId, String whatName, String whereId, String whereName) {
		Bundle args = new Bundle();
		args.putString("treeType", treeType.name());
		args.putString("categoryRootId", categoryRootId);
		args.putStringArray("source_ids", sourceIds);
		args.putString("whatId", whatId);
		args.putString("whatName", whatName);
		args.putString("whereId", whereId);
		args.putString("whereName", whereName);
		WWFilterFragmentBase fragment = new WWFilterFragmentBase();
		fragment.setArguments(args);
		return fragment;
	}

	public void setWWFilterFragmentListener(IWWFilterFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so after recreation the user's latest choice
		// replaces the initial one; both use the keys written in newInstance and
		// onSaveInstanceState.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		mWhatId = state.getString("whatId");
		mWhatName = state.getString("whatName");
		mWhereId = state.getString("whereId");
		mWhereName = state.getString("whereName");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate; a listener set explicitly beforehand is kept, otherwise
		// the activity serves if it implements the interface.
		if (mListener == null && activity instanceof IWWFilterFragmentListener) {
			mListener = (IWWFilterFragmentListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.wwfilter_fragment, container, false);
		mWhatButton = (Button) root.findViewById(R.id.wwfilter_what);
		mWhereButton = (Button) root.findViewById(R.id.wwfilter_where);
		mWhatButton.setOnClickListener(this);
		mWhereButton.setOnClickListener(this);
		root.findViewById(R.id.wwfilter_find).setOnClickListener(this);
		// The texts are set here because setWhat or setWhere may have run before the view existed.
		updateButtons();
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("whatId", mWhatId);
		outState.putString("whatName", mWhatName);
		outState.putString("whereId", mWhereId);
		outState.putString("whereName", mWhereName);
	}

	/** Forgets what and where. */
	public void reset() {
		setWhat(null, null);
		setWhere(null, null);
	}

	private void updateButtons() {
		// Before onCreateView there are no buttons, and the texts follow once the view is made;
		// both buttons are assigned together, so checking one covers both. A null name shows the
		// plain what or where label.
		if (mWhatButton != null) {
			mWhatButton.setText(mWhatName != null ? mWhatName : getString(R.string.Was));
			mWhereButton.setText(mWhereName != null ? mWhereName : getString(R.string.Wo));
		}
	}

	private void setWhat(String ids, String name) {
		mWhatId = ids;
		mWhatName = name;
		updateButtons();
		if (mListener != null) {
			mListener.onWhatSelected(ids, name);
		}
	}

	private void setWhere(String id, String name) {
		mWhereId = id;
		mWhereName = name;
		updateButtons();
		if (mListener != null) {
			mListener.onWhereSelected(id, name, null);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the what, where and find views get this listener, so the last branch handles find.
		String treeType = getArguments().getString("treeType");
		if (v.getId() == R.id.wwfilter_what) {
			Intent intent = new Intent(getActivity(), CategoryChooserActivity.class);
			intent.putExtra("treeType", treeType);
			intent.putExtra("categoryRootId", getArguments().getString("categoryRootId"));
			intent.putExtra("headerText", getString(R.string.Was));
			intent.putExtra("addAllOption", true);
			startActivityForResult(intent, REQUEST_WHAT);
		} else if (v.getId() == R.id.wwfilter_where) {
			Intent intent = new Intent(getActivity(), RegionChooserActivity.class);
			intent.putExtra("treeType", treeType);
			intent.putExtra("categoryIds", mWhatId);
			intent.putExtra("headerText", getString(R.string.Region_waehlen));
			intent.putExtra("source_ids", getArguments().getStringArray("source_ids"));
			intent.putExtra("selectedRegionId", mWhereId);
			startActivityForResult(intent, REQUEST_WHERE);
		} else if (mWhatId == null) {
			Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
		} else {
			find(treeType);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser, or one that returns no data, leaves the choice unchanged and the
		// listener uninformed.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_WHAT) {
			setWhat(data.getStringExtra("categoryIds"), data.getStringExtra("categoryName"));
		} else if (requestCode == REQUEST_WHERE) {
			setWhere(data.getStringExtra("regionId"), data.getStringExtra("regionName"));
		}
	}

	/** Lists the chosen categories: near the user's position, in the region, or everywhere. */
	private void find(String treeType) {
		final Intent intent = new Intent(getActivity(), DetailListTabActivity.class);
		intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
		intent.putExtra("treeType", treeType);
		intent.putExtra("categoryIds", mWhatId);
		intent.putExtra("headerText", mWhatName);
		intent.putExtra("source_ids", getArguments().getStringArray("source_ids"));
		// Two region ids are special: this one waits for the user's position, and useAllRegions
		// lists without a region filter.
		if ("useUserLocationAsRegion".equals(mWhereId)) {
			// The intent is final so the callback can add the position and start the list later;
			// nothing starts until the loader reports a location.
			LocationLoader loader = new LocationLoader(getActivity());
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
			// E.g. where id 17 gives regions {17}; a null id or useAllRegions adds no regions
			// extra.
			if (mWhereId != null && !mWhereId.equals("useAllRegions")) {
				intent.putExtra("regions", new String[] { mWhereId });
			}
			startActivity(intent);
		}
	}
}
