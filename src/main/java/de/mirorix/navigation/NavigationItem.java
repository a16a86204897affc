package de.mirorix.navigation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.MyApplication;
import de.mirorix.images.ColoredIcon;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class NavigationItem implements Parcelable {

    private String mTitle;
    private String mUri;
    private String mIconUrl;

    private int mExpectedSize;
    private int mIconResourceId;

    private boolean mIsMenu;

    private ArrayList<NavigationItem> mNavigationItems = null;
    /**
     * Static, so it is shared across the whole process. Only the add methods set it, and nothing
     * here resets it.
     */
    private static boolean includeTopTipps = false;
    /**
     * Built on first getIcon call. It is not parcelled, so an unparcelled item rebuilds it on
     * demand.
     */
    private Drawable mCachedIcon = null;

    @SuppressWarnings("unchecked")
    private NavigationItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so both methods must
        // change together. The cached icon is not written.
        mTitle = in.readString();
        mUri = in.readString();
        mExpectedSize = in.readInt();
        mIconResourceId = in.readInt();
        mIconUrl = in.readString();

        // The menu flag travels as a one-element boolean array. The array read here must have the
        // same length as the one writeToParcel writes.
        boolean[] bArray = new boolean[1];
        in.readBooleanArray(bArray);

        mIsMenu = bArray[0];
        // Every unparcelled item gets a list, including leaves. The public constructors create a
        // list only for menus.
        mNavigationItems = new ArrayList<NavigationItem>();
        in.readTypedList(mNavigationItems, CREATOR);
    }

    public NavigationItem(String title, String uri) {
        mTitle = title;
        mUri = null;

        try {
            // A decoding failure leaves mUri null, which makes the item a leaf.
            mUri = URLDecoder.decode(uri, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(NavigationItem.class, "Cant handle navigation uri: " + uri);
        }

        mIsMenu = mUri != null && mUri.startsWith("submenu://");
        mExpectedSize = mIsMenu ? Integer.parseInt(mUri.substring(10)) : 0;
        mIconResourceId = 0;

        // Leaves keep a null list, so children may only be added to or fetched from menus.
        if (mIsMenu) {
            mNavigationItems = new ArrayList<NavigationItem>();
        }
    }

    public NavigationItem(String title, String uri, String iconIdentifier) {
        this(title, uri);

        // Besides returning an id, resolveIconResourceId may set mIconUrl when no matching
        // drawable exists.
        mIconResourceId = resolveIconResourceId(iconIdentifier);
    }

    public NavigationItem(String title, String uri, int iconResourceId) {
        this(title, uri);

        mIconResourceId = iconResourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean[] bArray = new boolean[]{mIsMenu};

        dest.writeString(mTitle);
        dest.writeString(mUri);
        dest.writeInt(mExpectedSize);
        dest.writeInt(mIconResourceId);
        dest.writeString(mIconUrl);
        dest.writeBooleanArray(bArray);
        dest.writeTypedList(mNavigationItems);
    }

    public static final Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>() {

        public NavigationItem createFromParcel(Parcel in) {
            return new NavigationItem(in);
        }

        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    public static NavigationItem createMenu(int maximumSize) {
        return new NavigationItem(null, "submenu://" + maximumSize, null);
    }

    public void translateStandardTitles(LanguageUtils translator) {
        mTitle = translator.translate(mTitle);

        // size() is 0 for leaves, so the recursion stops at them.
        for (int i = 0; i < size(); i++) {
            NavigationItem child = getNavigationItem(i);

            child.translateStandardTitles(translator);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUri() {
        return mUri;
    }

    public int getExpectedSize() {
        return isMenu() ? mExpectedSize : 0;
    }

    public boolean hasIcon() {
        return mIconResourceId > 0 || hasAssetIcon();
    }

    public Drawable getIcon() {
        // If an icon is expected but no drawable can be created, the cache stays null and the next
        // call tries again.
        if (mCachedIcon == null && hasIcon()) {
            Drawable icon = null;

            // An asset icon takes precedence over a resource id when both are set.
            if (hasAssetIcon()) {
                icon = AssetUtils.createDrawable(MyApplication.getAppContext(), mIconUrl);
            } else if (mIconResourceId > 0) {
                icon = MyApplication.getAppResources().getDrawable(mIconResourceId);
            }

            if (icon != null) {
                mCachedIcon = new ColoredIcon(icon);
            }
        }

        return mCachedIcon;
    }

    public boolean isMenu() {
        return mIsMenu;
    }

    public void addNavigationItem(int index, NavigationItem item) {
        // The child's uri must be non-null here, because equals is called on it.
        if (item.getUri().equals("menu://toptips"))
            includeTopTipps = true;

        mNavigationItems.add(index, item);
    }

    public void addNavigationItem(NavigationItem item) {
        if (item.getUri().equals("menu://toptips"))
            includeTopTipps = true;

        mNavigationItems.add(item);
    }

    public int size() {
        return isMenu() ? mNavigationItems.size() : 0;
    }

    public int indexOfItem(NavigationItem item) {
        return isMenu() ? mNavigationItems.indexOf(item) : -1;
    }

    public NavigationItem getNavigationItem(int index) {
        // Unlike size, indexOfItem and asList, this has no menu guard.
        return mNavigationItems.get(index);
    }

    public NavigationItem getNavigationItemByTitle(String title) {
        if (isMenu()) {
            for (NavigationItem item : mNavigationItems) {
                if (item.getTitle().equals(title))
                    return item;
            }
        }

        return null;
    }

    public NavigationItem getNavigationItemByUri(String uri) {
        // Collects the whole subtree in pre-order, so the first exact match nearest the top of
        // each branch wins.
        ArrayList<NavigationItem> list = getAllNavigationItemsStartingWithUri(uri);

        for (NavigationItem item : list) {
            if (item.getUri().equals(uri)) {
                return item;
            }
        }

        return null;
    }

    public List<NavigationItem> asList() {
        // For menus this returns the live child list, so changes to it change the tree.
        return isMenu() ? mNavigationItems : new ArrayList<NavigationItem>();
    }

    public ArrayList<NavigationItem> getAllNavigationItemsStartingWithUri(String uriStart) {
        ArrayList<NavigationItem> result = new ArrayList<NavigationItem>();

        if (isMenu()) {
            for (NavigationItem item : mNavigationItems) {
                if (item.getUri().startsWith(uriStart))
                    result.add(item);

                // Each child is added before its descendants, which gives a depth-first pre-order.
                for (NavigationItem subItem : item.getAllNavigationItemsStartingWithUri(uriStart))
                    result.add(subItem);
            }
        }

        return result;
    }

    public void removeInvalidEntries() {
        if (isMenu()) {
            // Iterating backwards keeps remove(i) from shifting entries that have not been visited
            // yet.
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem child = mNavigationItems.get(i);
                child.removeInvalidEntries();

                if (!NavigationItemsHelper.canHandleUri(child.getUri())) {
                    Log.e(NavigationItem.class, "Cant handle navigation uri: " + child.getUri());

                    mNavigationItems.remove(i);
                }
            }
        }
    }

    public void removeEmptyMenus() {
        if (isMenu()) {
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem child = mNavigationItems.get(i);
                // Cleaning first means that a menu holding only empty menus becomes empty and is
                // removed in the same pass.
                child.removeEmptyMenus();

                if (child.isMenu() && child.size() == 0) {
                    Log.d(NavigationItem.class, "Removed empty menu point: " + child.getTitle());

                    mNavigationItems.remove(i);
                }
            }
        }
    }

    /**
     * A child with exactly one entry takes over only that entry's uri, menu flag and entries. Its own
     * title and icon stay. If that entry is a leaf, the child becomes a leaf too.
     */
    public void removeSingleSubmenus() {
        if (isMenu()) {
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem child = mNavigationItems.get(i);
                child.removeSingleSubmenus();

                // size() is 0 for leaves, so only one-entry menus collapse. Recursion runs first,
                // so chains collapse bottom-up: if A holds only B and B holds only leaf L, B
                // becomes L's leaf and then A takes L's uri too.
                if (child.size() == 1) {
                    Log.d(NavigationItem.class, "Removed single menu point: " + child.getTitle());

                    NavigationItem childOfChild = child.getNavigationItem(0);

                    child.mUri = childOfChild.mUri;
                    child.mIsMenu = childOfChild.mIsMenu;
                    // The grandchild's list is shared by reference, not copied.
                    child.mNavigationItems = childOfChild.mNavigationItems;
                }
            }
        }
    }

    public boolean includesTopTipps() {
        return includeTopTipps;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof NavigationItem) {
            NavigationItem oItem = (NavigationItem) object;
            // Only uri, title and menu flag count toward equality. Children and icons are ignored.
            if (getUri().equals(oItem.getUri()) &&
                    getTitle().equals(oItem.getTitle()) &&
                    isMenu() == oItem.isMenu()) {
                result = true;
            }
        }
        return result;
    }

    private boolean hasAssetIcon() {
        return mIconUrl != null;
    }

    private int resolveIconResourceId(String iconIdentifier) {
        if (iconIdentifier != null && iconIdentifier.length() > 4) {
            Resources resources = MyApplication.getAppResources();
            // The last four characters are dropped. For example, "hotel.png" becomes
            // "iconnav_hotel". Identifiers of four characters or fewer give no icon at all.
            String resourceName = "iconnav_" + iconIdentifier.substring(0, iconIdentifier.length() - 4);

            // getIdentifier returns 0 when no drawable has that name.
            int resId = resources.getIdentifier(resourceName, "drawable", MyApplication.getAppContext().getPackageName());
            if (resId != 0) {
                return resId;
            }

            // Falls back to an asset image and returns 0, so hasIcon then relies on mIconUrl.
            mIconUrl = AssetUtils.getImageUrl(MyApplication.getAppContext(), iconIdentifier);
        }

        return 0;
    }
}
