/*
 * Shows a title label, a selection label and a square button whose kind is chosen by the viewType
 * attribute. Type 1 is a non-clickable icon button and the default is a non-clickable text button.
 * Type 2 is an ADACSelectionButton: this view registers itself as its listener, so each selection
 * writes the item's title into the selection label, and clicks on the whole view are forwarded to
 * the button. The menu and listener methods delegate only when the button is a selection button;
 * otherwise they do nothing or return -1. Pressed state is mirrored onto all children.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.views.ADACSelectionButton.ADACSelectionButtonListener;

/**
 * This view has a label, an in-label selection and a action button in the middle.
 * In order to make e.g. a selection on the +-button you can add a {@link ADACSelectionButtonListener}.
 */
public class ADACSelectionView extends FrameLayout implements ADACSelectionButtonListener{

    private TextView mTextViewTitle;
    private TextView mTextViewSelection;
    private ADACTextButton mButton;


    public ADACSelectionView(Context context) {
        this(context, null, 0);
    }

    public ADACSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with attach set to true makes the returned view this layout, so the ids below
        // are looked up among its own children.
        View view = LayoutInflater.from(context).inflate(R.layout.adac_selection_view, this, true);
        mTextViewTitle = (TextView) view.findViewById(R.id.adac_selection_view_textview_title);
        mTextViewSelection = (TextView) view.findViewById(R.id.adac_selection_view_textview_selection);
        FrameLayout btnContainer = (FrameLayout) view.findViewById(R.id.adac_selection_view_btn);

        // The container becomes a square of the grid item size, and the button is later added at
        // that same size.
        int size = ADACUtils.getGridItemSize(context);
        btnContainer.getLayoutParams().width = size;
        btnContainer.getLayoutParams().height = size;

        // Caption and listImage come from Common; selectionText and viewType come from AdacView.
        // Both arrays are recycled in the finally block.
        final TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        final TypedArray aAdac = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdacView, 0, 0);
        try {
            String title = aCommon.getString(R.styleable.Common_caption);
            // A missing caption hides the title; setTitleText can show it again later.
            if (title != null){
                mTextViewTitle.setText(title);
            }
            else {
                mTextViewTitle.setVisibility(GONE);
            }
            String selectionText = aAdac.getString(R.styleable.AdacView_selectionText);
            if (selectionText != null){
                mTextViewSelection.setText(selectionText);
            }
            else {
                mTextViewSelection.setVisibility(GONE);
            }

            Drawable image = aCommon.getDrawable(R.styleable.Common_listImage);
            // An unset viewType reads as 0 and falls to the default case; any value other than 1
            // or 2 does the same.
            switch (aAdac.getInteger(R.styleable.AdacView_viewType, 0)) {
                case 1:
                    mButton = new ADACIconButton(context);
                    // Made non-clickable so that the button does not handle clicks itself.
                    mButton.setClickable(false);
                    if (image != null){
                        ((ADACIconButton)mButton).setImageDrawable(image);
                    }
                    break;
                // The selection button reports back through onSelected, which copies the selected
                // item's title into the selection label.
                case 2:
                    mButton = new ADACSelectionButton(context);
                    if (image != null){
                        ((ADACSelectionButton)mButton).setImageDrawable(image);
                    }
                    ((ADACSelectionButton)mButton).addSelectionListener(this);
                    // A tap anywhere on the view becomes a click on the button, whose own click
                    // handler advances to the next menu item.
                    this.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            mButton.performClick();
                        }
                    });
                    break;
                default:
                    mButton = new ADACTextButton(context);
                    mButton.setClickable(false);
                    break;
            }

        } finally {
            // release the TypedArray so that it can be reused.
            aCommon.recycle();
            aAdac.recycle();
            // The chosen button is put into the square container at size by size, after both
            // attribute arrays are released.
            btnContainer.addView(mButton, new FrameLayout.LayoutParams(size, size));
        }
    }

    /**
     * Sets the navigation menu of the view. Requires the button to be of type {@link ADACSelectionButton}
     *
     * @param menu
     * @see #addSelectionListener(ADACSelectionButtonListener)
     */
    public void setNavigationMenu(NavigationItem menu){
        // Only the selection button has a menu, so for icon and text types this call is ignored.
        if (mButton instanceof ADACSelectionButton){
            ((ADACSelectionButton)mButton).setNavigationMenu(menu);
        }
    }

    public void setSelectedItemIndex (int newCurrentSelection){
        if (mButton instanceof ADACSelectionButton){
            ((ADACSelectionButton)mButton).setSelectedItemIndex(newCurrentSelection);
        }
    }

    public int getSelectedItemIndex(){
        // The -1 keeps the same meaning as the button's own "no valid selection" result.
        return (mButton instanceof ADACSelectionButton) ? ((ADACSelectionButton)mButton).getSelectedItemIndex() : -1;
    }

    /**
     * Adds the selection listener. Requires the button to be of type {@link ADACSelectionButton}
     *
     * @param listener
     */
    public void addSelectionListener(ADACSelectionButtonListener listener) {
        if (mButton instanceof ADACSelectionButton){
            ((ADACSelectionButton)mButton).addSelectionListener(listener);
        }
    }

    public void removeSelectionListener(ADACSelectionButtonListener listener){
        if (mButton instanceof ADACSelectionButton){
            ((ADACSelectionButton)mButton).removeSelectionListener(listener);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // Pressed state is pushed to both labels and the button so that all of them show the
        // pressed look together.
        super.setPressed (pressed);
        mTextViewSelection.setPressed(pressed);
        mTextViewTitle.setPressed(pressed);
        mButton.setPressed(pressed);
    }

    public void setButtonText (String text){
        mButton.setText(text);
    }

    public void setTitleText (String text){
        if (text != null){
            mTextViewTitle.setText(text);
            mTextViewTitle.setVisibility(VISIBLE);
        }
        else {
            mTextViewTitle.setVisibility(GONE);
        }
    }

    /**
     * A null text hides the label, and a non-null text sets and shows it.
     */
    public void setSelectionText (String text){
        if (text != null){
            mTextViewSelection.setText(text);
            mTextViewSelection.setVisibility(VISIBLE);
        }
        else {
            mTextViewSelection.setVisibility(GONE);
        }
    }

    public ImageView getIconImageView(){
        // Icon and selection buttons both extend ADACIconButton, so only the plain text type
        // yields null.
        return (mButton instanceof ADACIconButton) ? ((ADACIconButton)mButton).getIconImageView() : null;
    }

    /**
     * Called by the selection button after it has changed its icon and text; a null title hides
     * the selection label.
     */
    public void onSelected(int index, NavigationItem selectedItem) {
        setSelectionText(selectedItem.getTitle());
    }
}
