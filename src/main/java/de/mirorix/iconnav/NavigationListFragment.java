/*
 * Shows the children of one NavigationItem, taken from the fragment arguments, either as a
 * GridView of ADACIconButtons or as a ListView of CheckedTextView rows. Outside checkbox mode, a
 * tap goes to the activity's onNavigationItemClicked. In checkbox mode, a tap toggles the position
 * in mCheckedIndices, unless the item is uncheckable, and then redraws. mCheckedIndices keeps tap
 * order, so getCheckedItems returns items in the order they were checked, not in menu order.
 */
package de.mirorix.iconnav;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.AbstractNavigationActivity;
import de.mirorix.application.AppProperties;
import de.mirorix.application.IMenuColorSettings;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.NavigationLayout;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.views.ADACIconButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the entries of a navigation menu as a list (with or without icons) or as a grid of icon
 * buttons, as the {@link MenuLayoutType} says. A tap goes to the hosting
 * {@link AbstractNavigationActivity}. In checkbox mode taps check and uncheck list rows instead.
 */
public class NavigationListFragment extends SherlockFragment {
	/**
	 * These argument keys are written by newInstance and read back in onCreate and onCreateView.
	 */
	private static final String ARG_MENU = "navigationMenu";
	private static final String ARG_LAYOUT_TYPE = "menuLayoutType";
	private static final String ARG_DIVIDER_COLOR = "dividerColorResId";

	private NavigationItem mMenu;
	private MenuLayoutType mLayoutType;
	private boolean mCheckBoxMode;
	/**
	 * Holds menu positions, not items. A position is removed by its value, not by its index in
	 * this list.
	 */
	private final ArrayList<Integer> mCheckedIndices = new ArrayList<Integer>();
	/**
	 * Checked with contains, so matching relies on NavigationItem's equals.
	 */
	private final List<NavigationItem> mUncheckableItems = new ArrayList<NavigationItem>();
	private BaseAdapter mAdapter;

	/**
	 * Only the layout type's name and the divider colour resource are taken from the layout. They
	 * are stored as arguments, together with the parcelled menu, so they survive when the fragment
	 * is recreated.
	 */
	public static NavigationListFragment newInstance(NavigationItem menu, NavigationLayout layout) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_MENU, menu);
		args.putString(ARG_LAYOUT_TYPE, layout.getMenuLayoutType().name());
		args.putInt(ARG_DIVIDER_COLOR, layout.getDividerColorResId());
		NavigationListFragment fragment = new NavigationListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMenu = getArguments().getParcelable(ARG_MENU);
		// valueOf throws when the name is missing or not a MenuLayoutType constant; newInstance
		// always stores a valid one.
		mLayoutType = MenuLayoutType.valueOf(getArguments().getString(ARG_LAYOUT_TYPE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AbsListView view;
		if (isGrid()) {
			GridView grid = new GridView(getActivity());
			// The column width equals the side of a grid button, a third of the screen's shorter
			// side, so three columns fill that side.
			grid.setNumColumns(ADACUtils.getColumns());
			grid.setColumnWidth(ADACUtils.getGridItemSize(getActivity()));
			// Spare width goes between the columns instead of stretching the buttons.
			grid.setStretchMode(GridView.STRETCH_SPACING);
			grid.setGravity(Gravity.CENTER);
			view = grid;
		} else {
			ListView list = new ListView(getActivity());
			// The argument is a colour resource id, and it is turned into a colour here.
			list.setDivider(new ColorDrawable(getResources().getColor(getArguments().getInt(ARG_DIVIDER_COLOR))));
			list.setDividerHeight(1);
			list.setCacheColorHint(Color.TRANSPARENT);
			view = list;
		}
		// The selector is transparent, so the pressed look comes from each row's or button's own
		// background.
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new MenuAdapter();
		view.setAdapter(mAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onItemTapped(position);
			}
		});
		return view;
	}

	/**
	 * Switches checkbox mode. The given indices start checked; null checks none.
	 */
	public void setCheckBoxModeEnabled(boolean enabled, ArrayList<Integer> checkedIndices) {
		// An empty array means every item can be checked.
		setCheckBoxModeEnabled(enabled, checkedIndices, new NavigationItem[0]);
	}

	/**
	 * Switches checkbox mode; the uncheckable items show no checkbox and ignore taps meanwhile.
	 */
	public void setCheckBoxModeEnabled(boolean enabled, ArrayList<Integer> checkedIndices, NavigationItem[] uncheckableItems) {
		mCheckBoxMode = enabled;
		mCheckedIndices.clear();
		// Turning the mode off always empties the checked set, whatever indices are passed.
		if (enabled && checkedIndices != null) {
			mCheckedIndices.addAll(checkedIndices);
		}
		mUncheckableItems.clear();
		// The uncheckable list is replaced even when the mode is turned off.
		if (uncheckableItems != null) {
			mUncheckableItems.addAll(Arrays.asList(uncheckableItems));
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public ArrayList<Integer> getCheckedIndices() {
		// Returns a copy, so callers cannot change the fragment's checked set.
		return new ArrayList<Integer>(mCheckedIndices);
	}

	public List<NavigationItem> getCheckedItems() {
		List<NavigationItem> items = new ArrayList<NavigationItem>();
		for (Integer index : mCheckedIndices) {
			// Follows tap order. Example: checking 4 and then 1 returns item 4 first.
			items.add(mMenu.getNavigationItem(index));
		}
		return items;
	}

	private void onItemTapped(int position) {
		NavigationItem item = mMenu.getNavigationItem(position);
		if (!mCheckBoxMode) {
			((AbstractNavigationActivity) getActivity()).onNavigationItemClicked(item);
		} else if (!mUncheckableItems.contains(item)) {
			// Toggle: Integer.valueOf makes remove match by value instead of treating position as
			// a list index. Example: with [2, 5], tapping 2 leaves [5], and tapping 2 again gives
			// [5, 2].
			if (!mCheckedIndices.remove(Integer.valueOf(position))) {
				mCheckedIndices.add(position);
			}
			// Check marks are set in getView, so the views have to be rebuilt to show the change.
			mAdapter.notifyDataSetChanged();
		}
	}

	private boolean isGrid() {
		// These three types show a grid; every other layout type shows a list.
		return mLayoutType == MenuLayoutType.ICONGRID || mLayoutType == MenuLayoutType.ICONGRIDTRANSPARENT
				|| mLayoutType == MenuLayoutType.ICONGRIDADAC;
	}

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Without a menu the view stays empty instead of failing.
			return mMenu != null ? mMenu.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mMenu.getNavigationItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			NavigationItem item = mMenu.getNavigationItem(position);
			IMenuColorSettings colors = AppProperties.getMenuColors();
			if (isGrid()) {
				ADACIconButton button = new ADACIconButton(getActivity());
				int size = ADACUtils.getGridItemSize(getActivity());
				button.setLayoutParams(new AbsListView.LayoutParams(size, size));
				button.setText(item.getTitle());
				button.setDisplayTextEnabled(true);
				if (item.hasIcon()) {
					button.setImageDrawable(item.getIcon());
				}
				// Among the three grid types only the background differs: transparent, the
				// bordered selector, or the plain grid selector.
				if (mLayoutType == MenuLayoutType.ICONGRIDTRANSPARENT) {
					button.setBackgroundColor(Color.TRANSPARENT);
				} else if (mLayoutType == MenuLayoutType.ICONGRIDADAC) {
					button.setBackgroundResource(colors.getGridWithBorderBackgroundSelector());
				} else {
					button.setBackgroundResource(colors.getGridBackgroundSelector());
				}
				// The button consumes its own touches, so it passes clicks on to the grid.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemTapped(position);
					}
				});
				return button;
			}

			CheckedTextView row = new CheckedTextView(getActivity());
			// The padding of 12 dp and the minimum height of 48 dp are converted to pixels for the
			// screen's density.
			int padding = DimensionUtils.dpToPx(getActivity(), 12);
			row.setPadding(padding, padding, padding, padding);
			row.setMinHeight(DimensionUtils.dpToPx(getActivity(), 48));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextSize(18);
			row.setText(item.getTitle());
			row.setTextColor(colors.getTextColorStateList());
			// The background is chosen by AppProperties from the row's position.
			row.setBackgroundResource(AppProperties.getMenuBackground(position));
			// Plain LIST rows show text only. The other list types place the item's icon to the
			// left of the title.
			if (mLayoutType != MenuLayoutType.LIST && item.hasIcon()) {
				Drawable icon = item.getIcon();
				DimensionUtils.setImageBounds(getActivity(), icon, 35);
				row.setCompoundDrawables(icon, null, null, null);
				row.setCompoundDrawablePadding(padding);
			}
			if (mCheckBoxMode && !mUncheckableItems.contains(item)) {
				// The checkbox image comes from the theme's multiple-choice indicator, so it
				// matches platform lists. The TypedArray is recycled right after its drawable is
				// read.
				TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.listChoiceIndicatorMultiple });
				row.setCheckMarkDrawable(a.getDrawable(0));
				a.recycle();
				row.setChecked(mCheckedIndices.contains(position));
			} else {
				// Rows outside checkbox mode and uncheckable items get no check mark.
				row.setCheckMarkDrawable(null);
			}
			return row;
		}
	}
}
