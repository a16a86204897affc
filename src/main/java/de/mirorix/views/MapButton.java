/*
 * A map control made of an inflated layout with one caption text. The attribute constructor fills
 * the caption and an optional left icon from the Common styleable. The inner layout handles
 * clicks, not this view.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.DimensionUtils;

public class MapButton extends LinearLayout {
	private LinearLayout mButton;
	private TextView mItemTextView;

	public MapButton(Context context) {
		super(context);
		init(context);
	}

	public MapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mButton.setOnClickListener(l);
	}

	/**
	 * Calls the inflating init first, so the text field exists before the attributes are applied.
	 */
	private void init(Context context, AttributeSet attrs) {
		init(context);

		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.Common);
		String text = attributes.getString(R.styleable.Common_caption);
		Drawable leftImage = attributes.getDrawable(R.styleable.Common_listImage);
		attributes.recycle();
		if (text != null) {
			mItemTextView.setText(text);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they are set through
		// DimensionUtils.setImageBounds with 25 before the drawable is attached as the left icon.
		if (leftImage != null) {
			DimensionUtils.setImageBounds(getContext(), leftImage, 25);
			mItemTextView.setCompoundDrawables(leftImage, null, null, null);
		}
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.map_button_view, this, true);

		mButton = (LinearLayout) v.findViewById(R.id.map_button_layout);
		mItemTextView = (TextView) v.findViewById(R.id.map_button_item);
	}
}
