package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.application.AppProperties;
import de.mirorix.application.NavigationLayout;
import de.mirorix.community.CommunityAccess;
import de.mirorix.community.CommunityActivity;
import de.mirorix.community.UserData;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.List;

public class FavoritesCategoryActivity extends SubmenuNavigationActivity implements ActionMode.Callback
{
    /**
     * Filled lazily by getFavoritesManager, which every caller goes through, so the field is null
     * until that getter first runs.
     */
    private FavoritesAccess.IFavoritesManager mFavoritesManager;
    /**
     * True from onCreateActionMode until onDestroyActionMode; it is saved so a recreated activity
     * can re-enter checkbox mode in onCreate.
     */
    private boolean mIsInActionMode = false;
    /**
     * Set by onActivityResult and consumed in onResume, where it is cleared so the restart happens
     * once per result.
     */
    private boolean mForceRefreshNavigationTree = false;
    /**
     * Cached after the first build. editCustomCategories reads this field directly, so the menu
     * must already have been built before edit mode starts.
     */
    private NavigationItem mNavigationMenu;
    /**
     * Assigned only when favorite lists are editable. The code that uses it is reached only in
     * that case: saving state is guarded, and action mode starts from the edit item or from
     * restored state that is saved only then.
     */
    private NavigationListFragment mListFragment;

    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        setActionBarTitle(R.string.Favoriten);

        // The "ActionMode" key is written only when editing is allowed, so otherwise the default
        // false skips this. The saved indices become the pre-checked items.
        if (instanceState != null && instanceState.getBoolean("ActionMode", false))
        {
            editCustomCategories(instanceState.getIntegerArrayList("CheckedItems"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Guarded because mListFragment exists only in this case.
        if (AppProperties.canEditFavoriteLists())
        {
            outState.putBoolean("ActionMode", mIsInActionMode);
            outState.putIntegerArrayList("CheckedItems", mListFragment.getCheckedIndices());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mForceRefreshNavigationTree)
        {
            refreshNavigationTree();
            mForceRefreshNavigationTree = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // SHOW_DETAILS_REQUEST refreshes only if the result carries FORCE_REFRESH. Request 17 is the login
        // started from the sync item, so a successful login goes on to sync.
        if (requestCode == AppProperties.SHOW_DETAILS_REQUEST
            && resultCode == RESULT_OK
            && data != null
            && data.getBooleanExtra("FORCE_REFRESH", false))
        {
            mForceRefreshNavigationTree = true;
        }
        else if (requestCode == 17
            && resultCode == RESULT_OK)
        {
            synchronizeFavorites();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        // All three menus are always inflated, and onPrepareOptionsMenu decides which items are
        // visible.
        inflater.inflate(R.menu.add_menu, menu);
        inflater.inflate(R.menu.edit_menu, menu);
        inflater.inflate(R.menu.sync_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        menu.findItem(R.id.add_menu_item).setVisible(AppProperties.canEditFavoriteLists());
        // Only custom categories can be checked and deleted, so edit is offered only when at least
        // one exists.
        menu.findItem(R.id.edit_menu_item).setVisible(AppProperties
                .canEditFavoriteLists()
            && getFavoritesManager().hasCustomCategory());
        menu.findItem(R.id.sync_menu_item).setVisible(AppProperties.hasCommunity()
            && AppProperties.canEditFavoriteLists());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void initializeUI(Configuration configuration)
    {
        super.initializeUI(configuration);
        // The cast expects the category screen layout to supply a NavigationListFragment, and that
        // layout is used whenever editing is allowed.
        if (AppProperties.canEditFavoriteLists())
        {
            mListFragment = (NavigationListFragment)getNavigationFragment();
        }
    }

    @Override
    protected NavigationLayout getNavigationLayout()
    {
        // The base layout is used only when both flags are off. For example, editing disabled but
        // basket add/delete enabled still gives the category screen layout.
        boolean skipConfigurationSettings = !AppProperties.canEditFavoriteLists()
                && !this.getResources().getBoolean(R.bool.community_can_add_and_delete_baskets);

        if (skipConfigurationSettings)
        {
            return super.getNavigationLayout();
        }

        return AppProperties.getMenuLayoutSettings().getCategoryScreenLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        if (item.getItemId() == R.id.sync_menu_item)
        {
            // Users who are not logged in go through CommunityActivity first, and onActivityResult
            // syncs after a RESULT_OK.
            if (!UserData.userLoggedIn())
            {
                startActivityForResult(new Intent(this, CommunityActivity.class),
                    17);
            }
            else
            {
                synchronizeFavorites();
            }
        }
        else if (item.getItemId() == R.id.add_menu_item)
        {
            showNewCategoryDialog();
        }
        else if (item.getItemId() == R.id.edit_menu_item)
        {
            // Null means that no item starts checked.
            editCustomCategories(null);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public NavigationItem getNavigationMenu()
    {
        // The menu is built once, so later changes to the categories are not reflected here until
        // refreshNavigationTree restarts the activity.
        if (mNavigationMenu == null)
        {
            List<FavoriteCategory> favCats = getFavoritesManager().getFavoriteCategories();
            mNavigationMenu = new NavigationItem(getString(R.string.Favoriten),
                "submenu://" + favCats.size(), null);
            NavigationItem item;

            for (FavoriteCategory cat : favCats)
            {
                item = new NavigationItem(cat.getFriendlyName(),
                    "menu://favourites/".concat(cat.getIdentifier()), cat.getIconResId());
                mNavigationMenu.addNavigationItem(item);
            }
        }

        return mNavigationMenu;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.delete_menu, menu);
        // This flag is what onSaveInstanceState stores to restore the mode later.
        mIsInActionMode = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // return true, if action mode needs to be updated
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        boolean handled = false;

        if (item.getItemId() == R.id.delete_menu_item)
        {
            final List<NavigationItem> checkedItems = mListFragment.getCheckedItems();
            // An empty selection only shows a toast and leaves the mode open. The click counts as
            // handled either way.
            if (checkedItems.size() == 0)
            {
                Toast.makeText(FavoritesCategoryActivity.this,
                    R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
            }

            else
            {
                showDeleteListsDialog(mode, checkedItems);
            }
            handled = true;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // This runs however the mode ends (delete, cancel or back), so checkboxes and the flag are
        // always reset together.
        mListFragment.setCheckBoxModeEnabled(false, null);
        mIsInActionMode = false;
    }

    private FavoritesAccess.IFavoritesManager getFavoritesManager()
    {
        if (mFavoritesManager == null)
        {
            mFavoritesManager = FavoritesAccess.getManager(this);
        }
        return mFavoritesManager;

    }

    private void synchronizeFavorites()
    {
        // Syncing does nothing unless the new favorites feature is enabled.
        if (AppProperties.enableNewFavorites())
        {
            CommunityAccess.loadOwnContent(this, new CommunityAccess.IContentLoadingListener()
            {
                @Override
                public void onLoadingFailed(final int messageResId)
                {
                    // The failure dialog is posted through runOnUiThread, so it is built on the UI
                    // thread whatever thread reports the failure.
                    FavoritesCategoryActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            createAndShowDialog(messageResId);
                        }
                    });
                }

                @Override
                public void onContentLoaded()
                { //ignore
                }
            });
        }
    }

    private void editCustomCategories(ArrayList<Integer> checkedItems)
    {
        // Non-custom categories are collected as uncheckable, so only user-created lists can be
        // selected for deletion.
        List<NavigationItem> uncheckableItems = new ArrayList<NavigationItem>();
        for (int i = 0; i < mNavigationMenu.size(); i++)
        {
            // The category identifier is recovered by removing the URI prefix added in
            // getNavigationMenu.
            if (!FavoriteCategory.isCustomCategory(mNavigationMenu.getNavigationItem(i)
                .getUri()
                .replace("menu://favourites/", "")))
            {
                uncheckableItems.add(mNavigationMenu.getNavigationItem(i));
            }
        }

        mListFragment.setCheckBoxModeEnabled(true, checkedItems,
            uncheckableItems.toArray(new NavigationItem[uncheckableItems.size()]));
        // Passing this activity as the callback routes the mode's lifecycle to onCreateActionMode
        // and onDestroyActionMode.
        startActionMode(this);
    }

    private void showDeleteListsDialog(final ActionMode mode, final List<NavigationItem> checkedItems)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A selection of exactly one item gets the singular question; two or more get the plural.
        int message = checkedItems.size() == 1
            ? R.string.Soll_die_Liste_wirklich_geloescht_werden_
            : R.string.Sollen_die_Listen_wirklich_geloescht_werden_;
        // The dialog cannot be cancelled, so the user must press a button, and both buttons finish
        // the action mode.
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.Loeschen, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    for (NavigationItem navItem : checkedItems)
                    {
                        // Each checked list is removed by the identifier taken from its URI.
                        getFavoritesManager().removeCustomCategory(navItem
                            .getUri()
                            .replace("menu://favourites/", ""));
                    }
                    // The restart comes before finishing the mode so that the removed lists
                    // disappear from the rebuilt menu.
                    refreshNavigationTree();
                    mode.finish();
                }
            })
            .setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    mode.finish();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNewCategoryDialog()
    {
        TitleInputDialog.create(this, new TitleInputDialog.ITitleInputListener()
        {
            @Override
            public void onTitleEntered(String title)
            {
                // The refresh happens only when the manager reports that the category was added.
                if (getFavoritesManager().addNewCustomCategory(title))
                {
                    refreshNavigationTree();
                }
            }
        })
            .setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor()
            {
                @Override
                public boolean acceptTitle(String title)
                {
                    // Titles that already name a category are rejected, so the dialog cannot
                    // create duplicates.
                    return !getFavoritesManager().hasCategory(title);
                }
            })
            .setCaption(R.string.Neue_Liste)
            .setConfirmCaption(R.string.Erstellen)
            .show();
    }

    private void refreshNavigationTree()
    {
        // Relaunching this same activity discards the cached mNavigationMenu and rebuilds it from
        // the manager.
        Intent intent = new Intent(FavoritesCategoryActivity.this, FavoritesCategoryActivity.class);
        if (intent != null)
        {
            // The new instance is started before this one finishes. The transition override
            // follows both calls so that neither the opening nor the closing is animated.
            startActivity(intent);
            overridePendingTransition(0, 0); //disable animation
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
