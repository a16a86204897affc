package de.mirorix.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

/**
 * One level of a category tree: the names of the categories in "categoryNames" (their ids in
 * "categoryIds"). A tap hands the category to the activity, an ICategoryChooserListener.
 */
public class CategoryListFragment extends SherlockListFragment {

	public interface ICategoryChooserListener {
		void onSelectCategoryRequest(String id, String name);
	}

	private ArrayList<String> mCategoryIds;
	private ArrayList<String> mCategoryNames;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCategoryIds = getArguments().getStringArrayList("categoryIds");
		mCategoryNames = getArguments().getStringArrayList("categoryNames");
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mCategoryNames));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((ICategoryChooserListener) getActivity()).onSelectCategoryRequest(mCategoryIds.get(position), mCategoryNames.get(position));
	}
}
