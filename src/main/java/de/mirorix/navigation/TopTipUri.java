package de.mirorix.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

public final class TopTipUri extends NavigationUri {

    public TopTipUri() {
        super("menu://toptips");
    }

    @Override
    public Intent createIntent(Activity sourceActivity, String activityHeader, String uri) {
        Intent result;

        String filterValue = UriParser.extractToptipFilter(uri);

        if (filterValue != null) {
            // The prefix filter is passed on unchanged under "toptip_filter".
            if (filterValue.startsWith("prefix=") || filterValue.startsWith("tagPrefix=")) {
                result = createSubMenuIntent(sourceActivity, activityHeader, uri);
                result.putExtra("toptip_filter", filterValue);

                return result;
            } else if (filterValue.startsWith("name=") || filterValue.startsWith("tag=")) {
                String categoryId = "";

                if (filterValue.startsWith("name=")) {
                    categoryId = filterValue.replace("name=", "");
                } else if (filterValue.startsWith("tag=")) {
                    categoryId = filterValue.replace("tag=", "");
                }

                // The first and last characters of the value are dropped. For example,
                // name="Lakes" gives "Lakes" with its quotes after replace, then Lakes after
                // substring.
                categoryId = categoryId.substring(1, categoryId.length() - 1);

                // DetailList
                String header = !filterValue.startsWith("tag=") ? categoryId : activityHeader;
                return createDetailListIntent(sourceActivity, header, categoryId, uri);
            }
        }

        OAApiV2 api = OAApiV2.instance(sourceActivity);
        CategoryItem categoryTree = api.getCategoryTree(sourceActivity, TreeType.TOPTIP);

        // With a tree, the detail list shows the root category by its name. Without a tree, the
        // submenu opens with no filter.
        if (categoryTree != null) {
            result = createDetailListIntent(sourceActivity, activityHeader, categoryTree.getName(),
                    uri);
        } else {
            result = createSubMenuIntent(sourceActivity, activityHeader, uri);
        }

        return result;
    }

    private Intent createDetailListIntent(Context contextFrom, String activityHeader, String categoryName, String uri) {
        Intent result = new Intent(contextFrom, DetailListTabActivity.class);
        result.putExtra("headerText", activityHeader);
        result.putExtra("treeType", TreeType.TOPTIP.name());
        result.putExtra("categoryName", categoryName);
        result.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);

        String[] ids = UriParser.parseSourceIds(uri);
        if (ids != null) {
            result.putExtra("source_ids", ids);
        }

        ids = UriParser.parseRegionIds(uri);
        if (ids != null) {
            result.putExtra("regions", ids);
        }

        return result;
    }

    private Intent createSubMenuIntent(Context contextFrom, String activityHeader, String uri) {
        Intent result = new Intent(contextFrom, SubMenuListActivity.class);
        result.putExtra("headerText", activityHeader);
        result.putExtra("treeType", TreeType.TOPTIP.name());
        result.putExtra("ACTIVITY_MODE", 14);

        String[] ids = UriParser.parseSourceIds(uri);
        if (ids != null) {
            result.putExtra("source_ids", ids);
        }

        ids = UriParser.parseRegionIds(uri);
        if (ids != null) {
            result.putExtra("regions", ids);
        }

        return result;
    }
}
