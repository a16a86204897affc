/*
 * Shows a vertical list of NamedItem rows without a ListView. setElements clears the children,
 * asks a private adapter for one row view per item and adds each one directly. Each row shows the
 * item's name and description, and an optional listener receives the item when a row is clicked.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.bundles.NamedItem;

import java.util.Vector;

public class NamedItemsView extends LinearLayout {

	private Context mContext;

	public interface OnItemClickListener {
		public void onItemClick(NamedItem item);
	}

	public NamedItemsView(Context context) {
		super(context);

		init(context);
	}

	public NamedItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	public void setElements(Vector<NamedItem> items) {
		setElements(items, null);
	}

	/**
	 * Every row is built with a null convertView, so each call inflates all rows anew; an empty
	 * vector leaves the view with no children.
	 */
	public void setElements(Vector<NamedItem> items, 
			final OnItemClickListener listener) {
		removeAllViews();

		ItemAdapter adapter = new ItemAdapter(mContext, items);

		for (int i = 0; i < adapter.getCount(); i++) {
			final View view = adapter.getView(i, null, null);
			if (listener != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The handler expects the clicked view to be a LinearLayout tagged with
						// the NamedItem. ListButton forwards setTag and setOnClickListener to the
						// same inner layout, so a ListButton row delivers the item set in getView.
						LinearLayout layout = (LinearLayout) v;
						NamedItem item = (NamedItem) layout.getTag();
						listener.onItemClick(item);
					}
				});
			}
			addView(view);
		}
	}

	private void init(Context context) {
		mContext = context;
		
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Holds the row's ListButton so a recycled row can be refilled without another lookup.
	 */
	private static class ViewHolder {
		ListButton button;
	}

	/**
	 * Adapter which provides the view for a named item entry.
	 */
	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Vector<NamedItem> mElements;
		/**
		 * Shared between calls and overwritten in every getView, so it only refers to the row
		 * filled last.
		 */
		private ViewHolder mHolder;

		public ItemAdapter(Context context, Vector<NamedItem> elements) {
			mInflater = LayoutInflater.from(context);
			mElements = elements;
		}

		@Override
		public int getCount() {
			return mElements.size();
		}

		@Override
		public Object getItem(int position) {
			return mElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.named_items_view_item, parent, false);
				mHolder = new ViewHolder();
				mHolder.button = (ListButton) convertView
						.findViewById(R.id.item_text);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			NamedItem item = mElements.get(position);
			mHolder.button.setText(item.getName());
			// A null or empty description leaves the sub caption unchanged, since
			// ListButton.setSubText ignores it.
			mHolder.button.setSubText(item.getDescription());
			mHolder.button.setTag(item);

			return convertView;
		}
	}
}
