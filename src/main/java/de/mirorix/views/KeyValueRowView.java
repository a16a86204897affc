/*
 * Inflates a row with key text, value text, an optional image and an optional extra info line into
 * itself, and offers setters for each. The image and the info line are only made visible when
 * their setters are called.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ImageLoader;

/**
 * View consisting of a key and a value text.
 * 
 */
public class KeyValueRowView extends LinearLayout {

	private TextView mKeyTextView;
	private TextView mValueTextView;
	private TextView mMoreInfoTextView;
	private ImageView mImageView;

	public KeyValueRowView(Context context) {
		super(context);

		init(context);
	}

	public KeyValueRowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * keyId is a string resource id, not literal text.
	 */
	public void setKeyText(int keyId) {
		mKeyTextView.setText(keyId);
	}

	public void setValueText(String value) {
		mValueTextView.setText(value);
	}
	
	/**
	 * A drawable id of 0 is ignored, so the image keeps the visibility given by the layout;
	 * otherwise it is shown and loaded through ImageLoader.
	 */
	public void setImage(int drawableId) {
		if(drawableId != 0) {
			mImageView.setVisibility(View.VISIBLE);
			ImageLoader.setImage(mImageView, drawableId);
		}
	}
	
	/**
	 * The info line is made visible on every call, also for a null or empty string.
	 */
	public void setMoreInfoText(String info) {
		mMoreInfoTextView.setVisibility(View.VISIBLE);
		mMoreInfoTextView.setText(info);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.key_value_row_view, this, true);

		mKeyTextView = (TextView) v.findViewById(R.id.key_value_row_key);
		mValueTextView = (TextView) v.findViewById(R.id.key_value_row_value);
		mImageView = (ImageView) v.findViewById(R.id.key_value_row_image);
		mMoreInfoTextView = (TextView) v.findViewById(R.id.key_value_row_info);
	}
}
