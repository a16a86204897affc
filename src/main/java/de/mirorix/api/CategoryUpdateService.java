/*
 * Runs category refreshes on the IntentService worker thread, one intent after another. For each
 * requested category, it fetches objects changed since the stored last-modified value and can also
 * fetch the server's current id list to detect deletions. It merges these with the previously
 * saved JSON array and writes the result to a temp file before swapping it in. Progress is
 * reported through the optional ResultReceiver as start, per-category done or failed, and finish
 * messages.
 */
package de.mirorix.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.application.Setting;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class CategoryUpdateService extends IntentService {

    private static final String NAME = "CategoryUpdateService";

    /**
     * The tree type travels as its enum name and is rebuilt with valueOf() in onHandleIntent, so
     * it must not be null here. The ResultReceiver is Parcelable, which lets it ride in the
     * intent.
     */
    public static Intent generateIntent(Context context, String[] categoryIds, TreeType treeType,
            String filenameExtension, ResultReceiver resultReceiver) {

        Intent intent = new Intent(context, CategoryUpdateService.class);
        intent.putExtra("categoryIds", categoryIds);
        intent.putExtra("treeType", treeType.name());
        intent.putExtra("filenameExtension", filenameExtension);
        intent.putExtra("resultReceiver", resultReceiver);

        return intent;
    }

    /**
     * Android instantiates the service through this no-argument constructor; the name labels the
     * IntentService worker thread.
     */
    public CategoryUpdateService() {
        super(NAME);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String[] categoryIds = intent.getStringArrayExtra("categoryIds");
        String treeTypeName = intent.getStringExtra("treeType");
        String filenameExtension;

        // Bad input returns before any message is sent, so listeners receive neither a start nor a
        // finish event.
        if (treeTypeName == null || categoryIds == null || categoryIds.length == 0) {
            Log.e(getClass(), "category update failed: treeType or catIds missing");
            return;
        }

        // An unknown name makes valueOf() throw IllegalArgumentException.
        TreeType treeType = TreeType.valueOf(treeTypeName);
        filenameExtension = intent.getStringExtra("filenameExtension");

        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        Bundle bundle = new Bundle();
        bundle.putStringArray("categoryIds", categoryIds);
        if (resultReceiver != null) {
            resultReceiver.send(CategoryUpdateResultReceiver.RESULT_CODE_UPDATE_STARTED, bundle);
        }

        // Categories run sequentially; a caught failure in one only sends FAILED for it and the
        // loop moves on.
        for (int i = 0; i < categoryIds.length; i++) {

            updateCategoryOids(categoryIds[i], treeType, filenameExtension, resultReceiver);
        }

        if (resultReceiver != null) {
            resultReceiver.send(CategoryUpdateResultReceiver.RESULT_CODE_UPDATE_FINISHED, bundle);
        }
    }

    /**
     * Updates the objects of the given category of pois or tours and saves the merged list in
     * oids-{language}-{categoryId}{filenameExtension}.
     */
    private void updateCategoryOids(String categoryId, TreeType treeType, String filenameExtension,
                                                 ResultReceiver resultReceiver) {

        OAApiV1 api = OAApiV1.instance(this);
        Bundle resultData = new Bundle();
        resultData.putString("categoryId", categoryId);
        Set<String> objectIdList = null;

        // Only when Setting asks for a deletion check is the server id list fetched. An empty list
        // is treated as no list, so the merge below keeps every stored object instead of dropping
        // them all.
        if (Setting.app().checkForDeletedObjects(categoryId, treeType)) {
            objectIdList = api.getObjectIdListOfCategory(categoryId, treeType);
            Log.e(getClass(), "Checking for deleted objects");
            if (objectIdList != null) {
                Log.e(getClass(), "ObjectIdList size: " + objectIdList.size());
                if (objectIdList.size() == 0)
                    objectIdList = null;
            } else {
                Log.e(getClass(), "ObjectIdList is null");
            }
        }

        // The key categoryId+extension is the same one written after a successful save, so each
        // run requests only changes made since the last stored update.
        String lastModified = api.getLastModified(categoryId + filenameExtension);
        // A null or empty array means there is nothing to fetch; several strings are merged into
        // one set, where equal objects collapse.
        String[] requestString = api.createObjectsRequestString(categoryId, treeType, lastModified, null);

        Set<TourOrPoi> updateElements = new HashSet<>();

        if (requestString == null || requestString.length == 0) {
            Log.e(getClass(), "No category update necessary.");
        } else {
            for (int j = 0; j < requestString.length; j++) {

                Set<TourOrPoi> oidSet = api.getFullDataGsonsFromWeb(requestString[j]);
                if (oidSet != null) {
                    updateElements.addAll(oidSet);
                    oidSet.clear();
                }
            }
        }

        int debugUpdateSize = updateElements.size();

        // The file is rewritten only when new objects arrived or a deletion filter applies.
        // Otherwise DONE is sent without "updateElements", which the receiver reports as no update
        // needed.
        if (objectIdList != null || updateElements.size() > 0) {

            Log.v(getClass(), "updateCategory(): objects update length =  " + updateElements.size());
            FileOutputStream fos;
            OutputStreamWriter fWriter;

            try {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
                Gson gson = builder.create();
                // Writing to "oids-temp" first leaves the current category file intact as the
                // merge source until the final rename.
                fos = openFileOutput("oids-temp", Context.MODE_PRIVATE);
                fWriter = new OutputStreamWriter(fos);


                final JsonWriter jWriter = new JsonWriter(fWriter);

                // read the stored category from internal storage, falling back to the bundled asset cache
                JsonReader jReader;
                // Sources are tried in order: the saved file in internal storage, then the bundled
                // gzip asset under ApiCache. With neither, jReader stays null and the output holds
                // only the fetched objects.
                try {
                    jReader = new JsonReader(new InputStreamReader(openFileInput("oids-" + api.getApiSettings().getLanguage() + "-" + categoryId + filenameExtension), "UTF-8"));
                } catch (Exception e) {
                    try {


                        jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(getAssets().open("ApiCache/oids-" + api.getApiSettings().getLanguage() + "-" + categoryId + filenameExtension + ".gz.ogg")), "UTF-8"));

                    } catch (Exception e2) {
                        e2.printStackTrace();
                        jReader = null;
                    }

                }
                int debugCatSize = 0;
                int alreadyContained = 0;
                int deleted = 0;
                jWriter.beginArray();

                // Fetched objects are written first, so they precede kept stored objects in the
                // new array.
                for (TourOrPoi top : updateElements) {
                    gson.toJson(top, TourOrPoi.class, jWriter);
                    debugCatSize++;
                }

                if (jReader != null) {
                    jReader.beginArray();

                    while (jReader.hasNext()) {
                        TourOrPoi tour = gson.fromJson(jReader, TourOrPoi.class);

                        // Suppose the stored data is [A,B,C], the fetch returns B2 equal to B, and
                        // the id list holds A and B. The output is then [B2, A], and C counts as
                        // deleted. Without an id list, every stored object that was not refetched
                        // is kept.
                        if (updateElements.contains(tour)) {
                            alreadyContained++;
                        } else if (objectIdList == null || objectIdList.contains(tour.getId())) {
                            debugCatSize++;
                            gson.toJson(tour, TourOrPoi.class, jWriter);
                        } else {
                            deleted++;
                        }
                    }
                    jReader.endArray();
                    jReader.close();
                }

                jWriter.endArray();
                jWriter.close();


                Log.e(getClass(), "NewCatSize = " + debugCatSize + " updateElementsSize = " + debugUpdateSize + " and alreadyContained = " + alreadyContained + " deleted = " + deleted);

                // The old file is removed so the temp file can be renamed onto its name.
                String filename = "oids-" + api.getApiSettings().getLanguage() + "-" + categoryId + filenameExtension;
                File writefile = new File(getFilesDir(), filename);
                writefile.delete();

                File tempFile = new File(getFilesDir(), "oids-temp");
                tempFile.renameTo(writefile);

                Log.d(getClass(), "updateCategory(): all saved : update sucessful");
                // The timestamp is recorded only after the file swap, so a failure earlier keeps
                // the old value and the next run fetches the same changes again.
                api.writeLastModifiedToInternalStorage(categoryId + filenameExtension);
                if (objectIdList != null) {
                    Log.e(getClass(), "Checked for deleted objects: new whole size=" + objectIdList.size() + " and deleted" + deleted);
                    Setting.app().setCheckedForDeletedObjects(categoryId, treeType);
                }

                // When only deletions happened, updateElements is empty and no per-category
                // message is sent.
                if (resultReceiver != null && updateElements.size() > 0) {
                    resultData.putString("updateElements", gson.toJson(updateElements));
                    resultReceiver.send(CategoryUpdateResultReceiver.RESULT_CODE_CATEGORY_UPDATE_DONE, resultData);
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                e.printStackTrace();
                if (resultReceiver != null)
                    resultReceiver.send(CategoryUpdateResultReceiver.RESULT_CODE_CATEGORY_UPDATE_FAILED, resultData);
            }
        } else {
            // With nothing fetched and no deletion check, the stored file and timestamp are left
            // as they are.
            Log.d(getClass(), "updateCategory(): nothing saved: no update necessary");
            if (resultReceiver != null)
                resultReceiver.send(CategoryUpdateResultReceiver.RESULT_CODE_CATEGORY_UPDATE_DONE, resultData);
        }
    }
}
