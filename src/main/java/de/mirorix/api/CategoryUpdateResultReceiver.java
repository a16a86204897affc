/*
 * Receives update progress that CategoryUpdateService sends across process boundaries and fans it
 * out to registered OAApiV1.UpdateListener instances. Each result code maps to one listener
 * callback. Each bundle carries the category id, or the whole id array for start and finish. For a
 * finished category, the JSON list of changed objects is decoded with the same TourOrPoi adapter
 * the service used to encode it. Callbacks run on the thread of the Handler passed to the
 * constructor.
 */
package de.mirorix.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CategoryUpdateResultReceiver extends ResultReceiver {

    /**
     * These codes are shared with CategoryUpdateService, which sends 99 once before any category,
     * 100 or 101 per category, and 102 once after all of them; any other code is ignored.
     */
    public static final int RESULT_CODE_UPDATE_STARTED = 99;
    public static final int RESULT_CODE_CATEGORY_UPDATE_DONE = 100;
    public static final int RESULT_CODE_CATEGORY_UPDATE_FAILED = 101;
    public static final int RESULT_CODE_UPDATE_FINISHED = 102;

    private Gson mGson;
    private List<OAApiV1.UpdateListener> mUpdateListeners;

    public CategoryUpdateResultReceiver(Handler handler, OAApiV1.UpdateListener... updateListeners) {

        super(handler);

        // The adapter must match the one the service uses to write "updateElements", or decoding
        // here would not rebuild TourOrPoi objects.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
        mGson = builder.create();

        mUpdateListeners = new ArrayList<>();

        // A null varargs array yields an empty list, but null elements inside the array are kept,
        // which is why every dispatch loop checks for null.
        if (updateListeners != null)
            mUpdateListeners.addAll(Arrays.asList(updateListeners));
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        Log.e(getClass(), "onReceiveResult() " + resultCode);

        // On code 99 or 102 the bundle has no "categoryId", so this is null there and only the id
        // array is used.
        String categoryId = resultData.getString("categoryId");

        if (resultCode == RESULT_CODE_CATEGORY_UPDATE_DONE) {

            // The service adds "updateElements" only when at least one object changed, so a
            // missing key means the category was already up to date.
            if (resultData.containsKey("updateElements")) {

                Set<TourOrPoi> updateElements = mGson.fromJson(
                        resultData.getString("updateElements"), new TypeToken<Set<TourOrPoi>>(){}.getType());

                // An empty decoded set triggers neither callback, so listeners hear nothing for
                // that category.
                if (updateElements.size() > 0) {
                    for (OAApiV1.UpdateListener updateListener : mUpdateListeners) {
                        if (updateListener != null) {
                            updateListener.onCategoryUpdateDone(categoryId, updateElements);
                        }
                    }
                }
            } else {
                for (OAApiV1.UpdateListener updateListener : mUpdateListeners) {
                    if (updateListener != null) {
                        updateListener.onNoCategoryUpdateNeeded(categoryId);
                    }
                }
            }

        } else if (resultCode == RESULT_CODE_CATEGORY_UPDATE_FAILED) {
            for (OAApiV1.UpdateListener updateListener : mUpdateListeners) {
                if (updateListener != null) {
                    updateListener.onCategoryUpdateFailed(categoryId);
                }
            }
        } else if (resultCode == RESULT_CODE_UPDATE_STARTED) {
            for (OAApiV1.UpdateListener updateListener : mUpdateListeners) {
                if (updateListener != null) {
                    // Start and finish both deliver the full array of requested category ids,
                    // taken from the same bundle the service reused for both messages.
                    updateListener.onUpdateStarted(resultData.getStringArray("categoryIds"));
                }
            }
        } else if (resultCode == RESULT_CODE_UPDATE_FINISHED) {
            for (OAApiV1.UpdateListener updateListener : mUpdateListeners) {
                if (updateListener != null) {
                    updateListener.onUpdateFinished(resultData.getStringArray("categoryIds"));
                }
            }
        }
    }

    public void addUpdateListener(OAApiV1.UpdateListener updateListener) {
        // Duplicates are rejected by equals(), so registering a listener twice still yields one
        // callback per event; removal is a no-op for an absent listener.
        if (!mUpdateListeners.contains(updateListener))
            mUpdateListeners.add(updateListener);
    }

    public void removeUpdateListener(OAApiV1.UpdateListener updateListener) {
        mUpdateListeners.remove(updateListener);
    }
}
