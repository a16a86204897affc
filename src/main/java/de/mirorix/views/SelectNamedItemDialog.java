package de.mirorix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.bundles.NamedItem;

/**
 * Dialog that lets the user pick one child of a {@link NamedItem}.
 */
public class SelectNamedItemDialog {

	public interface OnItemSelectedListener {
		void onItemSelected(NamedItem item);
	}

	private final Context mContext;
	private final int mTitleResId;
	private OnItemSelectedListener mListener;

	public SelectNamedItemDialog(Context context, int titleResId) {
		mContext = context;
		mTitleResId = titleResId;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	/** Shows the children of root; a tap closes the dialog and reports the child. */
	public void selectItem(final NamedItem root) {
		new AlertDialog.Builder(mContext).setTitle(mTitleResId).setItems(root.getChildsAsArray(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onItemSelected(root.getChild(which));
				}
			}
		}).setNegativeButton(R.string.Abbrechen, null).show();
	}
}
