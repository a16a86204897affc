/*
 * Builds a list-style row from an inflated layout: a main caption, an optional sub caption, a left
 * icon, an optional right image and a divider. With the attribute constructor, the caption, sub
 * caption, background, divider and images come from the Common styleable; the one-argument
 * constructor only inflates. Click listeners and tags both go to the inner row layout, so the
 * clicked view is also the one holding the tag.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.DimensionUtils;

public class ListButton extends LinearLayout {
	private LinearLayout mButton;
	private ImageView mRightImage;
	private LinearLayout mRightImageLayout;
	private TextView mItemTextView;
	private TextView mSubItemTextView;
	private View mDivider;

	public ListButton(Context context) {
		super(context);
		init(context);
	}

	public ListButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mButton.setOnClickListener(l);
	}

	public void setText(String text) {
		mItemTextView.setText(text);
	}

	/**
	 * Null or empty text changes nothing. Otherwise the sub caption is shown, and the main caption
	 * loses its bottom padding and minimum height and aligns to the bottom so it sits directly
	 * above the sub caption. Nothing here reverts that.
	 */
	public void setSubText(final String text) {
		if (text != null && !text.equals("")) {
			mSubItemTextView.setText(text);
			mSubItemTextView.setVisibility(View.VISIBLE);
			mItemTextView.setPadding(mItemTextView.getPaddingLeft(),
					mItemTextView.getPaddingTop(),
					mItemTextView.getPaddingRight(), 0);
			mItemTextView.setMinimumHeight(0);
			mItemTextView.setGravity(Gravity.BOTTOM);
		}

	}

	/**
	 * The tag is stored on mButton, the same view that receives click listeners, so a click
	 * handler can read it from the view it is passed; getTag reads it back from there.
	 */
	@Override
	public void setTag(Object tag) {
		mButton.setTag(tag);
	}

	@Override
	public Object getTag() {
		return mButton.getTag();
	}

	/**
	 * Runs the inflating init first, so every field exists before the attributes are applied.
	 */
	private void init(Context context, AttributeSet attrs) {
		init(context);

		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.Common);
		String text = attributes.getString(R.styleable.Common_caption);
		String subtext = attributes.getString(R.styleable.Common_captionSub);
		Drawable background = attributes.getDrawable(R.styleable.Common_listBackground);
		Drawable divider = attributes.getDrawable(R.styleable.Common_listDivider);
		Drawable leftImage = attributes.getDrawable(R.styleable.Common_listImage);
		Drawable rightImage = attributes.getDrawable(R.styleable.Common_listRightImage);
		// All values are read out before the TypedArray is recycled, since it must not be used
		// afterwards.
		attributes.recycle();
		if (text != null) {
			setText(text);
		}
		if (subtext != null) {
			setSubText(subtext);
		}
		// The background is applied even when the attribute is absent, in which case it is null.
		// setBackground exists from API 16 (Jelly Bean); older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mButton.setBackground(background);
		} else {
			mButton.setBackgroundDrawable(background);
		}
		if (divider != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mDivider.setBackground(divider);
			} else {
				mDivider.setBackgroundDrawable(divider);
			}
		}
		// setCompoundDrawables draws a drawable at its own bounds, so the bounds are set first
		// through DimensionUtils.setImageBounds with 35.
		if (leftImage != null || rightImage != null) {
			DimensionUtils.setImageBounds(getContext(), leftImage, 35);
			mItemTextView.setCompoundDrawables(leftImage, null, null, null);
		}
		if (rightImage != null) {
			// A weight sum of 16 on the right-image layout changes how its children share space
			// once a right image is present.
			mRightImageLayout.setWeightSum(16.0f);
			mRightImage.setImageDrawable(rightImage);
		}
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.list_button_view, this, true);

		mButton = (LinearLayout) v.findViewById(R.id.list_button_layout);
		mItemTextView = (TextView) v.findViewById(R.id.list_button_item);
		mSubItemTextView = (TextView) v.findViewById(R.id.list_button_sub_item);
		mRightImage = (ImageView) v.findViewById(R.id.list_button_right_image);
		mRightImageLayout = (LinearLayout) v
				.findViewById(R.id.list_button_right_image_layout);
		mDivider = v.findViewById(R.id.list_button_divider);
	}
}
