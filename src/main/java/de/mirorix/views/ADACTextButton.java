/*
 * Adds a centered, single-line, bold FontFitTextView on top of ADACButton. Long text is cut with
 * an ellipsis at the end, the starting size is the fontfittextview_max dimension, and the Common
 * caption attribute gives the initial text. Subclasses work with it through the protected field.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.DimensionUtils;

/**
 * Extends an {@link ADACButton} with a text view.
 */
public class ADACTextButton extends ADACButton {

    protected TextView mTextView;

    public ADACTextButton (Context context){
        this(context, null, 0);
    }

    public ADACTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mTextView = new FontFitTextView(context);
        final int padding = DimensionUtils.dpToPx(context, 5);
        // 5dp of padding on the left, right and bottom, and none at the top.
        mTextView.setPadding(padding, 0, padding, padding);
        mTextView.setSingleLine(true);
        mTextView.setHorizontallyScrolling(true);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextColor(context.getResources().getColorStateList(R.color.list_text_selector));
        mTextView.setGravity(Gravity.CENTER);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontfittextview_max));
        mTextView.setTypeface(null, Typeface.BOLD);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        try {
            String text = a.getString(R.styleable.Common_caption);
            if (text != null) {
                mTextView.setText(text);
            }
        } finally {
            a.recycle();
        }

        // The view wraps its content and is centered; ADACIconButton later moves it to the bottom.
        addView(mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text){
        mTextView.setText(text);
    }
}
