package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ColoredIcon;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This button has two own features: Selecting a menu item and linked with the menu item a icon
 * and text. If the selection gets changed, the icon and text get changed to represent the selection.
 * Listeners added with {@link ADACSelectionButton#addSelectionListener(ADACSelectionButtonListener)}
 * are notified when an item gets selected.
 */
public class ADACSelectionButton extends ADACIconButton{

    private ImageView mImageViewSelectIndicator;


    public interface ADACSelectionButtonListener {
        /**
         * Called when a menu item gets selected. The selected menu item is provided.
         *
         * @param selectedItem
         */
        void onSelected(int index, NavigationItem selectedItem);
    }

    private int                         mCurrentSelection;
    private NavigationItem              mNavigationMenu;
    private List<ADACSelectionButtonListener>   mListeners;

    public ADACSelectionButton(Context context) {
        this(context, null, 0);
    }

    public ADACSelectionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACSelectionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Log.e(getClass(), "s constructor: " + (mImageView != null));

        mListeners = new ArrayList<ADACSelectionButton.ADACSelectionButtonListener>();
        // -1 means nothing is selected yet. The first selectNext raises it to 0.
        mCurrentSelection = -1;
        mImageViewSelectIndicator = new ImageView(context);
        mImageViewSelectIndicator.setVisibility(View.GONE);
        mImageViewSelectIndicator.setImageDrawable(new ColoredIcon(R.drawable.iconnav_btn_pfeile_links_rechts));
        mImageViewSelectIndicator.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added last, so it is drawn on top. It stays hidden until a menu with more than one item
        // is set.
        addView(mImageViewSelectIndicator);

        // Each click moves the selection to the next item, wrapping at the end.
        this.setOnClickListener(new View.OnClickListener () {
            public void onClick (View v){
                selectNext();
            }
        });

    }

    /**
     * Adds the selection listener.
     *
     * @param listener
     */
    public void addSelectionListener (ADACSelectionButtonListener listener){
        // Duplicates are ignored, so each listener is notified once per selection.
        if (!mListeners.contains(listener)){
            mListeners.add(listener);
        }
    }

    /**
     * Removes the selection listener.
     *
     * @param listener
     */
    public void removeSelectionListener(ADACSelectionButtonListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Sets the navigation menu items which has to be displayed in order to be able to select
     * the menu items.
     *
     * @param menu
     */
    public void setNavigationMenu(NavigationItem menu) {
        this.mNavigationMenu = menu;

        // A null menu or one with 0 or 1 items leaves the indicator hidden and selects nothing. A
        // later menu continues from the current index modulo its size.
        if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
            mImageViewSelectIndicator.setVisibility(VISIBLE);
            selectNext();
        }
    }

    /**
     * Sets the next menu item as selected and sets the icon and text accordingly.
     */
    public void selectNext() {
        if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
            mCurrentSelection++;
            // Wraps around. With 3 items, index 2 becomes 3 % 3 = 0.
            mCurrentSelection %= mNavigationMenu.size();
            setSelectedItemIndex(mCurrentSelection);
        }
    }

    /**
     * Sets the selected item of the navigation by its index.
     *
     * @param newCurrentSelection
     */
    public void setSelectedItemIndex (int newCurrentSelection) {
        if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
            // An out-of-range index is ignored and no listener is called. Listeners are still
            // notified when the index equals the current one.
            if (newCurrentSelection >= 0 && newCurrentSelection < mNavigationMenu.size()) {
                mCurrentSelection = newCurrentSelection;
                NavigationItem selected = mNavigationMenu.getNavigationItem (mCurrentSelection);
                // The item icon is set as is, without the ColoredIcon wrapping that
                // setImageDrawable applies.
                mImageView.setImageDrawable(selected.getIcon());
                mTextView.setText(selected.getTitle());
                for (ADACSelectionButtonListener listener : mListeners){
                    if (listener != null){
                        listener.onSelected(mCurrentSelection, selected);
                    }
                }
            }
        }
    }

    /**
     * Returns the currently selected item.
     */
    public NavigationItem getSelectedItem() {
        return (mNavigationMenu != null && mCurrentSelection >= 0 && mCurrentSelection < mNavigationMenu.size()) ? mNavigationMenu.getNavigationItem(mCurrentSelection) : null;
    }

    /**
     * The index of the currently selected index of the navigation menu.
     * Returns -1 if no selection is available or the index is invalid.
     */
    public int getSelectedItemIndex(){
        // -1 when no menu is set, when nothing has been selected yet, or when the stored index is
        // not below the menu size.
        return (mNavigationMenu != null && mCurrentSelection < mNavigationMenu.size()) ? mCurrentSelection : -1;
    }
}
