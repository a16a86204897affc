package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.Locale;

public final class ShortcutUri extends NavigationUri {

    private TreeType mTreeType;

    public ShortcutUri(TreeType treeType) {
        super("shortcut://" + treeType.name().toLowerCase(Locale.GERMAN));
        mTreeType = treeType;
    }

    @Override
    public Intent createIntent(Activity sourceActivity, String activityHeader, String uri) {
        Intent result;
        String[] sourceIds = UriParser.parseSourceIds(uri);
        String[] regions = UriParser.parseRegionIds(uri);

        String menuUri = UriParser.dismissQuery(uri);
        String targetName = menuUri.substring(menuUri.lastIndexOf('/') + 1);

        String targetId = menuUri.substring(0, menuUri.lastIndexOf('/'));
        targetId = targetId.substring(targetId.lastIndexOf('/') + 1);

        OAApiV2 api = OAApiV2.instance(sourceActivity);
        CategoryItem categoryTree = api.getCategoryTree(sourceActivity, mTreeType);
        CategoryItem targetCategory = null;

        if (categoryTree != null) {
            targetCategory = categoryTree.findById(targetId);
        }

        // Lookup by id is tried first. The name or tag of the last segment is used only if that
        // fails. A null tree skips both lookups.
        if (targetCategory == null && categoryTree != null) {
            targetCategory = categoryTree.findByNameOrTag(targetName);
        }

        // With no matching category, the last segment is treated as an object id for the details
        // screen.
        if (targetCategory == null) {
            result = new Intent(sourceActivity, DetailsTabActivity.class);
            result.putExtra("objectId", targetName);
            result.putExtra("ACTIVITY_MODE", 10);
        } else if (targetCategory.hasChildren()) {
            if (AppProperties.includeWhatWhereFilter()) {
                result = new Intent(sourceActivity, WWFilterActivity.class);
                result.putExtra("categoryRootId", targetCategory.getId());
            } else {
                result = new Intent(sourceActivity, CategoryChooserActivity.class);
                result.putExtra("addAllOption", AppProperties.showAllObjectsOptionInLists());
                result.putExtra("categoryRootId", targetCategory.getId());
            }
        } else {
            // The region chooser is used only when the uri names no regions. It returns early, so
            // its own header survives and no source or region ids are added.
            if (regions == null && AppProperties.includeRegionFilter() && !targetCategory.isRoot()) {
                result = new Intent(sourceActivity, RegionChooserActivity.class);
                result.putExtra("treeType", mTreeType.name());
                result.putExtra("categoryName", targetName);
                result.putExtra("categoryIds", targetCategory.getId());
                result.putExtra("headerText", sourceActivity.getString(R.string.Region_waehlen));
                return result;
            } else {
                result = new Intent(sourceActivity, DetailListTabActivity.class);
                result.putExtra("categoryIds", targetCategory.getId());
                result.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
            }
        }

        // These extras apply to every branch except the region chooser, and use the caller's
        // header.
        result.putExtra("headerText", activityHeader);
        result.putExtra("treeType", mTreeType.name());

        if (sourceIds != null) {
            result.putExtra("source_ids", sourceIds);
        }

        if (regions != null) {
            result.putExtra("regions", regions);
        }

        return result;
    }
}
