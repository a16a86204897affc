/*
 * Inflates a row with key text, value text and an image button into itself and exposes setters for
 * each. Click listeners go to the inner row layout rather than to this view. setValueInvisible
 * rearranges the row so the key takes the space the value had.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.utils.DimensionUtils;

/**
 * View consisting of a key and a value text as well as a button. The row can
 * be clicked. 
 * 
 */
public class KeyValueRowActionView extends LinearLayout {

	private TextView mKeyTextView;
	private TextView mValueTextView;
	private ImageButton mImageButton;
	private LinearLayout mLayout;

	
	public KeyValueRowActionView(Context context) {
		super(context);

		init(context);
	}

	public KeyValueRowActionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public void setKeyText(String keyText) {
		mKeyTextView.setText(keyText);
	}
	
	/**
	 * Keeps the current typeface and applies the bold style to it.
	 */
	public void setKeyTextBold() {
		mKeyTextView.setTypeface(mKeyTextView.getTypeface(), Typeface.BOLD);
	}

	public void setValueText(String value) {
		mValueTextView.setText(value);
	}
	
	/**
	 * The key gets width 0 and weight 85, so LinearLayout sizes it from its weight share. It is
	 * vertically centered with a 15 dp left margin, converted to pixels by DimensionUtils.dpToPx.
	 * setValueText does not undo this change.
	 */
	public void setValueInvisible() {
		mValueTextView.setVisibility(View.GONE);
		LayoutParams llp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 85);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = DimensionUtils.dpToPx(getContext(), 15);
		mKeyTextView.setLayoutParams(llp);
	}

	/**
	 * An id of 0 is ignored, leaving the button's visibility as the layout sets it; otherwise the
	 * button is shown and the drawable is loaded through ImageLoader.
	 */
	public void setImage(int drawableId) {
		if(drawableId != 0) {
			mImageButton.setVisibility(View.VISIBLE);
			ImageLoader.setImage(mImageButton, drawableId);
		}
	}

	
	
	/**
	 * Forwarding to mLayout means the inner layout handles the clicks, so a listener set this way
	 * never lands on this outer view.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mLayout.setOnClickListener(l);
	}
	

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.key_value_row_action_view, this,
				true);

		mKeyTextView = (TextView) v.findViewById(R.id.key_value_row_action_key);
		mValueTextView = (TextView) v
				.findViewById(R.id.key_value_row_action_value);
		mImageButton = (ImageButton) v
				.findViewById(R.id.key_value_row_action_image_button);
		mLayout = (LinearLayout) v
				.findViewById(R.id.key_value_row_action_layout);
	}
}
