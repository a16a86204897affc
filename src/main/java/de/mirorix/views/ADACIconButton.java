package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ColoredIcon;
import de.mirorix.utils.DimensionUtils;

/**
 * Extends an {@link ADACTextButton} with an ImageView.
 */
public class ADACIconButton extends ADACTextButton {
    private boolean mDisplayText;
    protected ImageView mImageView;

    public ADACIconButton(Context context) {
        this(context, null, 0);
    }

    public ADACIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The superclass text view is moved to the bottom and set to normal weight. The image view
     * fills the whole button and is added after the text, so it is drawn over it. The padding
     * keeps the two apart.
     */
    public ADACIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((FrameLayout.LayoutParams)mTextView.getLayoutParams()).gravity = Gravity.BOTTOM;
        mTextView.setTypeface(null, Typeface.NORMAL);

        mImageView = new ImageView(context);
        TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        TypedArray aAdacBtn = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdacIconButton, 0 , 0);
        try {
            // Index 6 of the Common styleable is the image attribute. ADACSelectionView and
            // ClearableEditText read the same index.
            Drawable image = aCommon.getDrawable(R.styleable.Common_listImage);
            if (image != null){
                mImageView.setImageDrawable(new ColoredIcon(image));
            }

            // The text stays hidden unless attribute 0 of AdacIconButton is true. This only sets
            // padding, so it works before the image view is added.
            boolean displayButtonText = aAdacBtn.getBoolean(R.styleable.AdacIconButton_displayText, false);
            setDisplayTextEnabled(displayButtonText);
        } finally {
            // release the TypedArrays so that they can be reused.
            aCommon.recycle();
            aAdacBtn.recycle();
        }

        addView(mImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mImageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Sets the padding of the inner image view so that the image is position above the text view
     * in order to display the button text.
     */
    protected void setDefaultImageViewPadding(){
        int paddingSide = DimensionUtils.dpToPx(getContext(), 10);
        // Bottom padding (26dp) is larger than top padding (12dp) to keep the icon clear of the
        // bottom-aligned text.
        mImageView.setPadding(paddingSide, DimensionUtils.dpToPx(getContext(), 12), paddingSide, DimensionUtils.dpToPx(getContext(), 26));
    }

    public void setImageDrawable(Drawable drawable){
        // Wrapped in ColoredIcon, like the image from the XML attribute.
        mImageView.setImageDrawable(new ColoredIcon(drawable));
    }

    public ImageView getIconImageView(){
        return mImageView;
    }

    /**
     * Sets the display of the button text. By default, the text is not displayed.
     * When enabled, the icon is displayed at the top/center and the text at the bottom/center.
     *
     * @param displayText true the button text is displayed, false the button text is hidden
     */
    public void setDisplayTextEnabled(boolean displayText){
        mDisplayText = displayText;

        if (mDisplayText) {
            mTextView.setVisibility(View.VISIBLE);
            setDefaultImageViewPadding();
        }
        else {
            mTextView.setVisibility(View.GONE);
            // Without text, an even 35dp on every side centers the icon in the button.
            int padding = DimensionUtils.dpToPx(getContext(), 35);
            mImageView.setPadding(padding, padding, padding, padding);
        }
    }
}
