package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

public final class SkiResortUri extends NavigationUri {

    private boolean mIsSnowReport;
    private int mHeaderResId;

    /**
     * Private, so instances exist only through the factories, which always set both fields.
     */
    private SkiResortUri(String linkPart) {
        super("menu://" + linkPart);
    }

    public static SkiResortUri createSnowReportUri() {
        SkiResortUri result = new SkiResortUri("snowreport");
        result.mIsSnowReport = true;
        result.mHeaderResId = R.string.Schneebericht;

        return result;
    }

    public static SkiResortUri createSkiResortListUri() {
        SkiResortUri result = new SkiResortUri("skiresortsList");
        result.mIsSnowReport = false;
        result.mHeaderResId = R.string.Skigebiete;

        return result;
    }

    @Override
    public boolean canHandleUri(String uri) {
        // An equality test rather than a prefix test, so any extra characters, such as a query,
        // make the match fail.
        return mScheme.equals(uri);
    }

    @Override
    public Intent createIntent(Activity sourceActivity, String activityHeader, String uri) {
        Intent result;

        Log.e(this.getClass(), "trying to find positions for snowreport");
        String categoryIds = null;
        OAApiV2 api = OAApiV2.instance(sourceActivity);
        CategoryItem category = api.getCategoryTree(sourceActivity, TreeType.SKIRESORT);
        // Without a tree the intent lacks the category, snowreport, tree type and header extras.
        // It still carries any source or region ids.
        if (category != null) {
            categoryIds = category.getIdOrChildIds();
        }

        result = new Intent(sourceActivity, DetailListTabActivity.class);
        if (categoryIds != null) {
            result.putExtra("categoryIds", categoryIds);
            result.putExtra("snowreport", mIsSnowReport);
            result.putExtra("treeType", TreeType.SKIRESORT.name());
            result.putExtra("headerText", sourceActivity.getString(mHeaderResId));
        }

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
