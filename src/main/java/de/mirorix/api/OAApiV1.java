/*
 * Fetches tour and point data, region trees, region descriptions, weather, dynamic menus and
 * version info from a web API as JSON, and caches them as files in app-private storage, falling
 * back to gzip-compressed copies bundled in the assets under ApiCache. A single lazily created
 * instance holds the application context, the API settings, the cached region tree and a worker
 * thread. Web paths pass through setLanguageInRequest and then loadStreamFromWebRequest (or the
 * older recieveJSONObjectFromWeb) before Gson or org.json parses them. Category lists are JSON
 * arrays stored per language; filterOids returns the positions of the matching elements, and
 * getOidsElements and getRegionIdsOfCategory then read the same file a second time, keeping only
 * those positions.
 */
package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.framework.Action;
import de.mirorix.maps.Geocoder;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.ProjectConfiguration;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.Weather;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAApiV1
{

	/**
	 * Suffix of the bundled asset copies; every asset read below wraps the stream in
	 * GZIPInputStream, so these files must hold gzip data whatever the extension suggests.
	 */
	public static final String APICACHE_FILE_EXTENSION = ".gz.ogg";

	/**
	 * Callback for category updates; within this class only onCategoryUpdateDone is called, from
	 * updateCategoryOids, and only when AppProperties allows delegate calls after asynchronous
	 * updates and at least one element changed.
	 */
	public interface UpdateListener
	{
		public void onUpdateStarted(String[] categoryIds);

		public void onUpdateFinished(String[] categoryIds);

		public void onNoCategoryUpdateNeeded(String categoryId);

		public void onCategoryUpdateDone(String categoryId, Set<TourOrPoi> newElements);

		public void onCategoryUpdateFailed(String categoryId);
	}

	/**
	 * Created by instance on first use and shared by every later caller.
	 */
	private static OAApiV1 unique;
	private static final String headerType = "Accept";
	private static final String header = "application/json";
	private static final String versionRequest = "/version";
	/**
	 * Filled with String.format: the %s takes a RegionType id and the API key is appended after
	 * key=, so territory id 5 gives region/tree?territory=5&key= followed by the key; there is no
	 * leading slash because it is appended straight to the API host URL.
	 */
	private static final String regionTreeRequestUnformatted = "region/tree?territory=%s&key=";

	private static final String treeTopTippsRequest = "/toptipps?display=verbose&key=";

	public static final String USER_AGENT_HEADER_TYPE = "User-Agent";
	/**
	 * Built once by getUserAgentHeaderValue and then sent unchanged with every request.
	 */
	private String userAgentHeaderValue;

	private ApiSettings mApiSettings;

	/**
	 * Cached region list, set by getRegionTree or by the preload runnable; null means not loaded
	 * yet or the last load failed.
	 */
	private ArrayList<Region> regionTree;

	private Context context;

	public static final String REFERER_HEADER_TYPE = "Referer";

	/**
	 * Holds the most recent asynchronous update thread so updateCategoryOids can refuse to start a
	 * second one while it is alive.
	 */
	private Thread updateCategoryOidsThread;
	private Thread regionTreePreLoaderThread;

	private OAApiV1(Context context)
	{
		// Every request path, file name and language below reads from the settings object captured
		// here.
		this.context = context;
		this.mApiSettings = AppProperties.getApiSettings();
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an activity; the context passed on any later call is ignored.
	 */
	public static OAApiV1 instance(Context context)
	{
		if (unique == null)
		{
			unique = new OAApiV1(context.getApplicationContext());
		}
		return unique;
	}

	public String getLinkForTourOrPoi(TourOrPoi element)
	{
		// The sharing host comes from a string resource; when that resource is empty a fixed host
		// is used instead.
		String base = context.getString(R.string.base_host_for_sharing);
		if (base == null || base.equals(""))
		{
			base = "www.tourportal.example";
		}
		// Language de and element id 42 give the path /de/r/42/ under that host.
		return String.format("http://%s/%s/r/%s/", base, mApiSettings.getLanguage(), element.getId());
	}

	/**
	 * Collects every id in the category's data array into a set. It returns null when the request
	 * failed or the JSON lacked the expected fields, and an empty set when the array was empty;
	 * updateCategoryOids treats a non-empty result as the full list of ids still on the server.
	 */
	protected Set<String> getObjectIdListOfCategory(String categoryId, TreeType treeType)
	{
		Set<String> objectIds = new HashSet<String>();
		JSONObject data = getObjectsIDDataListFromWeb(categoryId, treeType, null, null);
		if (data == null)
		{
			objectIds = null;
		} else
		{
			try
			{
				JSONArray oidData = data.getJSONArray("data");

				for (int i = 0; i < oidData.length(); i++)
				{
					objectIds.add(oidData.getJSONObject(i).getString("id"));
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
				objectIds = null;
			}
		}
		return objectIds;
	}

	/**
	 * Splits the category's ids, optionally only those changed after lastModifiedTimeStamp, into
	 * comma-joined batches of at most 20 for the /oois/ request; it returns null on a request or
	 * parse failure.
	 */
	public String[] createObjectsRequestString(String categoryId, TreeType treeType, String lastModifiedTimeStamp,
			String dayOfInspectionFilter)
	{
		String oidsListRequest[] = null;
		JSONObject data = getObjectsIDDataListFromWeb(categoryId, treeType, lastModifiedTimeStamp,
				dayOfInspectionFilter);

		if (data != null)
		{
			try
			{
				JSONArray oidData = data.getJSONArray("data");
				// Integer division plus one: 45 ids give 3 groups of 20, 20 and 5; an exact
				// multiple such as 40 also gives 3, the last one an empty string, and 0 ids give a
				// single empty string.
				int groupCount = oidData.length() / 20 + 1;
				oidsListRequest = new String[groupCount];
				// jeder String soll 20 einzelne OIDs enthalten
				StringBuilder helpBuilder = new StringBuilder();
				for (int i = 0; i < groupCount; i++)
				{
					// j covers the slice from i*20 up to (i+1)*20, cut off at the end of the
					// array.
					for (int j = i * 20; j < oidData.length() && j < (i + 1) * 20; j++)
					{
						helpBuilder.append(oidData.getJSONObject(j).getString("id"));
						// Adds a comma except after the last id of the array or of the group, so a
						// group reads a,b,c and never ends with a separator.
						if (!(j >= oidData.length() - 1) && !(j >= (i + 1) * 20 - 1))
						{
							helpBuilder.append(",");
						}
					}
					oidsListRequest[i] = helpBuilder.toString();
					// A fresh builder per group keeps the ids of one batch out of the next.
					helpBuilder = new StringBuilder();
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
				oidsListRequest = null;
			}
		}
		return oidsListRequest;
	}

	/**
	 * Fetches the id list JSON for a category. For TOPTIP it downloads all top tips and returns
	 * the tag object whose id equals categoryId, which callers read through its data array,
	 * ignoring the timestamp and inspection filters; for other types it builds a category request.
	 * Returns null when no tag matches or the request fails.
	 */
	private JSONObject getObjectsIDDataListFromWeb(String categoryId, TreeType treeType, String lastModifiedTimeStamp,
			String dayOfInspectionFilter)
	{
		String requestString = null;
		if (treeType == TreeType.TOPTIP)
		{
			JSONObject mainTabletag = recieveJSONObjectFromWeb(treeTopTippsRequest + mApiSettings.getApiKey());
			// finds the topTip which has the same id as the passed categoryId
			if (mainTabletag != null)
			{
				try
				{
					JSONArray tagArray = mainTabletag.getJSONArray("tag");
					// Linear search through the tags; the first tag whose id matches wins.
					for (int f = 0; f < tagArray.length(); f++)
					{
						JSONObject tag = tagArray.getJSONObject(f);
						if (tag.getString("id").equals(categoryId))
						{
							return tag;
						}
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		} else
		{
			// The path segment is the tree type name in lower case plus s, except HUT which maps
			// to pois; category 7 with HUT gives /category/7/pois?key= followed by the key.
			requestString = "/category/" + categoryId
					+ "/"
					+ (treeType == TreeType.HUT ? "poi" : treeType.name().toLowerCase(Locale.GERMANY))
					+ "s?key="
					+ mApiSettings.getApiKey();

			// A query string is always present from here on, so setLanguageInRequest later appends
			// lang with an ampersand.
			requestString += "&fallback=true";

			if (dayOfInspectionFilter != null)
			{
				requestString = requestString.concat("&dayOfInspection=" + dayOfInspectionFilter);

			}

			// The stamp is the millisecond text produced by getLastModified.
			if (lastModifiedTimeStamp != null)
			{
				requestString = requestString.concat("&lastModifiedAfter=" + lastModifiedTimeStamp);
			}
		}
		// Only the TOPTIP branch leaves requestString null, and it has already returned when a tag
		// matched, so reaching null here means no match.
		if (requestString != null)
		{
			return recieveJSONObjectFromWeb(requestString);
		} else
		{
			return null;
		}

	}

	/**
	 * Performs a blocking GET against project host plus project id plus the localized path, reads
	 * the whole body into one string and parses it as a JSON object. Returns null on an unknown
	 * host, a protocol or I/O error, a body that is not a JSON object, or a response without an
	 * entity.
	 */
	private JSONObject recieveJSONObjectFromWeb(String requestString)
	{
		String localizedRequest = setLanguageInRequest(requestString);
		DefaultHttpClient client = MyApplication.getHttpClient();
		HttpGet get = new HttpGet(MyApplication.getProjectHostUrl() + mApiSettings.getProjectId()
				+ localizedRequest);
		Log.d(getClass(),
				"receiveJSONObjectFromWeb: RequestString: " + MyApplication.getProjectHostUrl()
						+ mApiSettings.getProjectId() + localizedRequest);
		get.addHeader(headerType, header);
		get.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());
		try
		{
			StringBuilder sbuilder;
			String line;
			JSONObject elementDataList;
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				InputStream inputstream = entity.getContent();
				InputStreamReader inputstreamReader = new InputStreamReader(inputstream);
				BufferedReader breader = new BufferedReader(inputstreamReader);
				sbuilder = new StringBuilder();
				// Line breaks are dropped while joining; JSON tolerates this because raw newlines
				// may only appear as whitespace between tokens.
				while ((line = breader.readLine()) != null)
				{
					sbuilder.append(line);
				}
				elementDataList = new JSONObject(sbuilder.toString());

				Log.e(getClass(), elementDataList.toString());

				inputstream.close();
				inputstreamReader.close();
				breader.close();
				// Once the body is parsed, the request is aborted, the client's cookie store
				// cleared and its connection manager shut down before the object is returned.
				get.abort();
				entity.consumeContent();
				client.getCookieStore().clear();
				client.getConnectionManager().shutdown();
				Log.d(getClass(), "recieveJSONObjectFromWeb: Request erfolgreich");
				return elementDataList;
			}
		} catch (UnknownHostException e)
		{
			// An unknown host, as when the device is offline, is logged only at debug level and
			// yields null like the other failures.
			Log.d(getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;

		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{

			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.d(getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		}
		return null;
	}

	/**
	 * Reads one gzip-compressed JSON object bundled in the assets under ApiCache; a missing asset
	 * or invalid JSON yields null.
	 */
	private JSONObject receiveJSONObjectFromFile(String filename)
	{
		JSONObject objectList = null;
		try
		{
			BufferedReader breader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
					"ApiCache/" + filename + APICACHE_FILE_EXTENSION))));
			StringBuilder sbuilder = new StringBuilder();
			String line;
			while ((line = breader.readLine()) != null)
			{
				sbuilder.append(line);
			}
			objectList = new JSONObject(sbuilder.toString());
			breader.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return objectList;
	}

	/**
	 * Reads a whole private file as one JSON object and lets a missing file surface as
	 * FileNotFoundException, an IOException, so that getLastModified can fall back to the bundled
	 * asset.
	 */
	private JSONObject recieveJSONObjectFromInternalStorage(String filename) throws FileNotFoundException,
			IOException, JSONException
	{
		FileInputStream fis = context.openFileInput(filename);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isr);
		StringBuilder sbuilder = new StringBuilder();
		String line;
		while ((line = breader.readLine()) != null)
		{
			sbuilder.append(line);
		}
		breader.close();
		isr.close();
		fis.close();
		return new JSONObject(sbuilder.toString());
	}

	/**
	 * MODE_PRIVATE replaces any earlier content; failures are only logged, so callers cannot tell
	 * whether the write happened.
	 */
	private void writeJSONToInternalStorage(String filename, byte[] file)
	{
		FileOutputStream fos;
		try
		{
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			fos.write(file);

			fos.close();

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored last-modified stamp of the category as millisecond text, reading private
	 * storage first and the bundled asset second; null if neither holds one or the value is
	 * missing. A stored value of 1234 seconds becomes 1234000.
	 */
	public String getLastModified(String categoryId)
	{
		String name = "lastmodified-" + mApiSettings.getLanguage() + "-" + categoryId;
		String lastModified = null;
		JSONObject tmp = null;
		try
		{
			// A stored file that is not valid JSON takes the JSONException branch and leaves tmp
			// null, so the asset copy is not consulted in that case.
			tmp = recieveJSONObjectFromInternalStorage(name);
		} catch (IOException e)
		{
			tmp = receiveJSONObjectFromFile(name);
			if (tmp == null)
			{
				return lastModified;
			}
		} catch (JSONException e)
		{
			Log.e(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		if (tmp != null)
		{
			try
			{
				// getDouble accepts whole and fractional seconds alike; the product is cut to a
				// whole number of milliseconds.
				double tmpLastModified = tmp.getDouble("lastmodified");
				tmpLastModified *= 1000;
				// gespeichert in Sekunden, umrechnen in ms
				lastModified = Long.toString((long) (tmpLastModified));
			} catch (JSONException e)
			{
				Log.e(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
			}
		}
		return lastModified;
	}

	/**
	 * Records the current time as the category's last update, keyed by language and category id so
	 * each language keeps its own stamp; getLastModified multiplies it back to milliseconds.
	 */
	protected void writeLastModifiedToInternalStorage(String categoryId)
	{
		// in sekunden
		long updatetime = (System.currentTimeMillis() / 1000);

		try
		{
			JSONObject json = new JSONObject();
			// The value is whole seconds from integer division, so 1234567 ms is stored as 1234.
			json.put("lastmodified", updatetime);

			writeJSONToInternalStorage("lastmodified-" + mApiSettings.getLanguage() + "-" + categoryId,
					json.toString()
							.getBytes());
		} catch (JSONException e)
		{
			Log.e(getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Removes one condition from every place it may be cached: its detail file for the current
	 * language and its entry in each per-time-range condition list, rewriting only the lists that
	 * actually contained it.
	 */
	public void removeCondition(String conditionID)
	{
		// At this point, we don't know in which category list our
		// condition is and also don't know its range so we really have
		// to check ALL elements in ALL time ranges

		// remove detailed data (if existing)
		removeDetailedGsonFromInternalStorage(conditionID);

		Log.i(getClass(), "delete condition " + conditionID + " from internal storage");

		// The condition category comes from OAApiV2's category tree; each time range has its own
		// list file whose name joins oids, language, category id and range with hyphens.
		CategoryItem conditionsCatItem = OAApiV2.instance(context).getCategoryTree(context,
				TreeType.CONDITION);

		for (ConditionFilterView.TimeFilterValue filterRange : ConditionFilterView.TimeFilterValue.values())
		{
			// With language de, category 12 and a range r the file is oids-de-12-r.
			String filename = "oids-" + mApiSettings.getLanguage() + "-" + conditionsCatItem.getId()
					+ "-" + filterRange.getRange();

			try
			{
				// load ALL conditions (in whatever region)
				ArrayList<TourOrPoi> tourOrPoiArray = receiveGsonsFromInternalStorage(filename);
				TourOrPoi element = null;

				// A missing list file gives an empty list, so this loop does nothing for that
				// range.
				for (TourOrPoi tourOrPoi : tourOrPoiArray)
				{
					if (tourOrPoi.getId().equals(conditionID))
					{
						element = tourOrPoi;
						break;
					}
				}

				if (element != null)
				{
					// Only the first element with the matching id is removed.
					if (tourOrPoiArray.remove(element))
					{
						Log.i(getClass(), "condition " + conditionID + " deleted successfully from " + filename);

						// cacheGsonsToInternalStorage adds the oids prefix and the language
						// itself, so passing category id plus range writes back to the very file
						// that was read.
						cacheGsonsToInternalStorage(conditionsCatItem.getId() + "-" + filterRange.getRange(),
								tourOrPoiArray);
					}
				}
			} catch (Exception e)
			{
				// A failure in one range is logged and the loop moves on to the next range.
				Log.e(getClass(), "error occured while deleting condition " + conditionID);
				e.printStackTrace();
			}
		}
	}

	public String getUserAgentOfflineHeaderValue()
	{
		// Marks offline requests by inserting /Offline before the parenthesised device part, so
		// App 1.2 (device...) becomes App 1.2/Offline (device...).
		return getUserAgentHeaderValue().replace(" (", "/Offline (");
	}

	/**
	 * Builds the User-Agent once: app name, version, then in parentheses device-model, OS label
	 * and locale, such as App 1.0 (dev-model; Android 4.4 Kit Kat; de_DE); umlauts are
	 * transliterated afterwards.
	 */
	public String getUserAgentHeaderValue()
	{
		if (userAgentHeaderValue == null)
		{
			String version;
			String appname;
			appname = context.getString(R.string.app_name);
			try
			{
				// The ComponentName takes its package from the context, so this looks up the app's
				// own package; a failed lookup gives unknown version.
				ComponentName comp = new ComponentName(context, OAApiV1.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				version = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e)
			{
				version = "unknown version";
				e.printStackTrace();
			}

			String device = "";
			device = Build.DEVICE;
			if (device == null)
			{
				device = "unknown device";
			}
			String model = "";
			model = Build.MODEL;
			if (model == null)
			{
				model = "unknown model";
			}
			String osVersion = "";
			// API levels 3 to 21 map to release names; any other level, newer ones included, falls
			// through to unknown OS.
			int osV = Build.VERSION.SDK_INT;
			if (osV == 3)
			{
				osVersion = "Android 1.5 Cupcake";
			}
			else if (osV == 4)
			{
				osVersion = "Android 1.6 Donut";
			}
			else if (osV == 5)
			{
				osVersion = "Android 2.0 Eclair";
			}
			else if (osV == 6)
			{
				osVersion = "Android 2.0.1 Eclair";
			}
			else if (osV == 7)
			{
				osVersion = "Android 2.1 Eclair";
			}
			else if (osV == 8)
			{
				osVersion = "Android 2.2 Froyo";
			}
			else if (osV == 9)
			{
				osVersion = "Android 2.3.x Gingerbread";
			}
			else if (osV == 10)
			{
				osVersion = "Android 2.3.x Gingerbread";
			}
			else if (osV == 11)
			{
				osVersion = "Android 3.0.x Honeycomb";
			}
			else if (osV == 12)
			{
				osVersion = "Android 3.1.x Honeycomb";
			}
			else if (osV == 13)
			{
				osVersion = "Android 3.2 Honeycomb";
			}
			else if (osV == 14)
			{
				osVersion = "Android 4.0.x Ice Cream Sandwich";
			}
			else if (osV == 15)
			{
				osVersion = "Android 4.0.x Ice Cream Sandwich";
			}
			else if (osV == 16)
			{
				osVersion = "Android 4.1 Jelly Bean";
			}
			else if (osV == 17)
			{
				osVersion = "Android 4.2 Jelly Bean";
			}
			else if (osV == 18)
			{
				osVersion = "Android 4.3 Jelly Bean";
			}
			else if (osV == 19)
			{
				osVersion = "Android 4.4 Kit Kat";
			}
			else if (osV == 20)
			{
				osVersion = "Android 4.4W Kit Kat Watch";
			}
			else if (osV == 21)
			{
				osVersion = "Android 5.0 Lollipop";
			}
			else
			{
				osVersion = "unknown OS";
			}
			// Locale.toString gives forms such as de_DE or en.
			String clanguage = context.getResources().getConfiguration().locale.toString();
			userAgentHeaderValue = appname + " " + version + " (" + device + "-" + model + "; "
					+ osVersion
					+ "; " + clanguage + ")";
			// Only lowercase ä, ü and ö are replaced, each by a two-letter form.
			this.userAgentHeaderValue = userAgentHeaderValue.replace("ä", "ae");
			this.userAgentHeaderValue = userAgentHeaderValue.replace("ü", "ue");
			this.userAgentHeaderValue = userAgentHeaderValue.replace("ö", "oe");
		}
		return userAgentHeaderValue;
	}

	public String getRefererHeaderValue(boolean savedOffline)
	{
		return mApiSettings.getApiKey().concat(savedOffline ? "://offline" : "://online");
	}

	/**
	 * Merges the element ids into the persisted set and flags each element as saved offline in
	 * memory, then rewrites the whole saveOfflineSet file as a JSON array of strings. A write
	 * failure is only logged, so the in-memory flags can differ from the file.
	 */
	public void addToSaveOfflineSet(ArrayList<TourOrPoi> offlineElements)
	{
		HashSet<String> ids = getSaveOfflineSet();
		for (TourOrPoi top : offlineElements)
		{
			ids.add(top.getId());
			top.setSavedOffline(true);
		}

		try
		{
			// MODE_PRIVATE truncates the file, so the array written below is the complete new set.
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);

			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();

			jWriter.beginArray();

			for (String s : ids)
			{
				gson.toJson(s, String.class, jWriter);
			}

			jWriter.endArray();
			jWriter.close();
			fos.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the file only when the id was present; an absent id leaves the file untouched. The
	 * element's own savedOffline flag is not changed here.
	 */
	public void removeFromSaveOfflineSet(TourOrPoi elementToBeRemoved)
	{
		HashSet<String> ids = getSaveOfflineSet();
		if (ids.contains(elementToBeRemoved.getId()))
		{
			ids.remove(elementToBeRemoved.getId());
			try
			{
				FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);

				JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
				Gson gson = new Gson();

				jWriter.beginArray();

				for (String s : ids)
				{
					gson.toJson(s, String.class, jWriter);
				}

				jWriter.endArray();
				jWriter.close();
				fos.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the persisted id set into a new mutable set that the add and remove methods change and
	 * write back; a missing or unreadable file yields an empty set.
	 */
	public HashSet<String> getSaveOfflineSet()
	{
		HashSet<String> ids = new HashSet<String>();
		try
		{
			JsonReader jReader = new JsonReader(new InputStreamReader(context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();

			jReader.beginArray();
			while (jReader.hasNext())
			{
				String id = gson.fromJson(jReader, String.class);
				ids.add(id);
			}
			jReader.endArray();
			jReader.close();
		} catch (IOException e)
		{
			Log.d(getClass(), "no offline-set found.");
			// Drops any ids read before the failure, so a half-read file counts as empty.
			ids.clear();
		}
		return ids;
	}

	public boolean deleteSaveOfflineSet()
	{
		File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + "saveOfflineSet");
		// delete returns false when there was no file to delete.
		return f.delete();
	}

	/**
	 * Returns the region list, loading it on first use from the private region tree file or, when
	 * that is missing, from the bundled gzip asset. A parse failure clears the cache and deletes
	 * the private file, so the next call falls back to the asset.
	 */
	public ArrayList<Region> getRegionTree()
	{
		// Gives a running preloader up to five seconds at raised priority before loading here; an
		// interrupt discards any cached tree.
		if (regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive())
		{
			try
			{
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e)
			{
				regionTree = null;
				e.printStackTrace();
			}

		}
		if (regionTree == null)
		{
			try
			{
				JsonReader jReader;
				try
				{
					Log.e(getClass(), "lookin for " + getRegionTreeFilename());
					// Only FileNotFoundException switches to the asset; other errors go to the
					// outer catch.
					jReader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
				} catch (FileNotFoundException e1)
				{
					jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
							"ApiCache/" + getRegionTreeFilename() + APICACHE_FILE_EXTENSION))));
				}
				ArrayList<Region> regions = new ArrayList<Region>();
				Gson gson = new Gson();

				jReader.beginArray();
				while (jReader.hasNext())
				{
					Region region = gson.fromJson(jReader, Region.class);
					regions.add(region);
				}
				jReader.endArray();
				jReader.close();
				// The field is set only after the whole array has parsed, so a failure midway
				// leaves it null rather than half-filled.
				this.regionTree = new ArrayList<Region>();
				this.regionTree.addAll(regions);
			} catch (Exception e)
			{
				e.printStackTrace();
				this.regionTree = null;
				// Deleting the private file means the next attempt reads the bundled copy.
				context.deleteFile(getRegionTreeFilename());
			}
		}
		return regionTree;
	}

	/**
	 * Normalises a continent, country, province tree in place: drops null continents and countries
	 * and those without a child list, unchecks continents and countries, and replaces repeated
	 * provinces with the first object seen for that id. A passed list receives each distinct
	 * province once, sorted by AlphabetComparator.
	 */
	public void cleanUpRegionTree(List<Region> regionTree, List<Region> optionalListForSingleRegions)
	{

		if (regionTree != null)
		{
			// region id to region mapping avoids duplicate region objects
			// in order to save memory and simplify comparison
			Map<String, Region> regionMap = new HashMap<String, Region>();

			for (Iterator<Region> iteratorContinent = regionTree.iterator(); iteratorContinent.hasNext();)
			{
				Region continent = iteratorContinent.next();
				if (continent != null && continent.getRegion() != null)
				{
					// ignore whole continent
					continent.setCheckedContent(false); // might already be
														// false

					for (Iterator<Region> iteratorCountry = continent.getRegion().iterator(); iteratorCountry.hasNext();)
					{
						Region country = iteratorCountry.next();
						if (country != null && country.getRegion() != null)
						{
							// ignore whole country
							country.setCheckedContent(false); // might
																// already
																// be false

							ArrayList<Region> provinces = country.getRegion();
							// An index loop is used because duplicates are replaced with set at
							// the same position.
							for (int i = 0; i < provinces.size(); ++i)
							{
								// If province 17 appears under two countries, the second slot
								// receives the first object, so unchecking it anywhere later
								// affects both places.
								Region province = provinces.get(i);
								if (province != null)
								{
									// do not ignore whole province
									if (regionMap.containsKey(province.getId()))
									{
										// found duplicate -> replace with
										// already existing object
										provinces.set(i, regionMap.get(province.getId()));
									} else
									{
										// store for later
										province.setCheckedContent(false);
										// might already be false
										regionMap.put(province.getId(), province);
									}
								}
							}
						} else
						{
							// Removal goes through the iterator so the surrounding loop is not
							// broken.
							iteratorCountry.remove();
						}
					}
				} else
				{
					iteratorContinent.remove();
				}
			}

			// The list is cleared first, so it ends with exactly one entry per province id.
			if (optionalListForSingleRegions != null)
			{
				optionalListForSingleRegions.clear();
				optionalListForSingleRegions.addAll(regionMap.values());
				Collections.sort(optionalListForSingleRegions, new AlphabetComparator());
			}
		}
	}

	/**
	 * Returns the provided region ids plus the ids of the provinces whose bounding box contains
	 * the location; ids present in both are kept twice. If the region tree cannot be loaded, the
	 * provided array is returned unchanged, possibly null. Provided {a} with a location inside b
	 * and c gives a followed by b and c in set order.
	 */
	public String[] getRegionsFromUserLocation(Location userLocation, String[] providedFilterRegionIds)
	{
		String[] regionIds = providedFilterRegionIds;

		ArrayList<Region> regionTree = getRegionTree();
		if (regionTree != null)
		{
			List<Region> singleRegions = new ArrayList<Region>();
			// getRegionTree returns the shared cached list, so this cleanup changes the cached
			// tree itself.
			cleanUpRegionTree(regionTree, singleRegions);

			double latitude = userLocation.getLatitude();
			double longitude = userLocation.getLongitude();

			Set<String> userLocRegionIds = new HashSet<String>();

			// gather all region ids that contain the user location
			for (Region region : singleRegions)
			{
				// The test uses the bounding box only, so overlapping provinces can all match.
				if (region.isInBbox(latitude, longitude))
				{
					userLocRegionIds.add(region.getId());
				}
			}

			String[] userLocRegionsIdArray = new String[userLocRegionIds.size()];
			userLocRegionIds.toArray(userLocRegionsIdArray);

			// An empty provided array is treated like null and only the location-based ids are
			// returned.
			if (providedFilterRegionIds != null && providedFilterRegionIds.length > 0)
			{
				// combine array of provided and user location based regions
				regionIds = new String[providedFilterRegionIds.length + userLocRegionsIdArray.length];
				System.arraycopy(providedFilterRegionIds, 0, regionIds, 0, providedFilterRegionIds.length);
				System.arraycopy(userLocRegionsIdArray, 0, regionIds, providedFilterRegionIds.length,
						userLocRegionsIdArray.length);
			} else
			{
				// provided region filter is empty
				regionIds = userLocRegionsIdArray;
			}
		}

		return regionIds;
	}

	/**
	 * Downloads the region tree for the configured mode, or for each RegionType from index 1
	 * onward when the mode is RegionAll, strips blacklisted regions, streams them into
	 * regiontree-temp and renames that over the real file. Returns false on an invalid mode, a
	 * missing tree or any exception.
	 */
	public boolean updateAndSaveRegionTree()
	{
		boolean successful;
		int userTreeMode;
		userTreeMode = AppProperties.getRegionTreeMode();
		// The mode is an index into RegionType.values(), so any value outside 0 to length-1 is
		// rejected before anything is written.
		if (userTreeMode < 0 || userTreeMode >= RegionType.values().length)
		{
			Log.e(getClass(), "Error while updating regionTree...AlpBuilder set wrong regionTreeMode");
			// update tree has failed
			return false;
		}
		try
		{

			List<Integer> loadedBlacklist = loadRegionBlacklist();

			// Writing to a temporary file first keeps the current tree file intact until the
			// download is complete.
			FileOutputStream fos = context.openFileOutput("regiontree-temp", Context.MODE_PRIVATE);
			OutputStreamWriter fWriter = new OutputStreamWriter(fos);
			JsonWriter jWriter = new JsonWriter(fWriter);
			Gson gson = new Gson();

			jWriter.beginArray();
			// In RegionAll mode index 0 is skipped and each remaining type adds one tree to the
			// array.
			if (RegionType.values()[userTreeMode] == RegionType.RegionAll)
			{
				for (int i = 1; i < RegionType.values().length; i++)
				{
					Region tree = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted,
							RegionType.values()[i].getId())
							.concat(mApiSettings.getApiKey()));
					// A single missing tree ends the whole update; the temporary file is closed,
					// left in place and overwritten on the next run.
					if (tree == null)
					{
						Log.e(getClass(), "Error while updating regiontree. Received nulltree from webapi");
						successful = false;
						jWriter.endArray();
						jWriter.close();
						return successful;
					}

					// Blacklisted ids are removed before the tree is written.
					tree.filterBlacklist(loadedBlacklist);

					gson.toJson(tree, Region.class, jWriter);

				}
			} else
			{
				Region tree = recieveRegionTreeFromWeb(String
						.format(regionTreeRequestUnformatted, RegionType.values()[userTreeMode].getId())
						.concat(mApiSettings.getApiKey()));
				if (tree == null)
				{
					Log.e(getClass(), "Error while updating regiontree. Received nulltree from webapi");
					successful = false;
					jWriter.endArray();
					jWriter.close();
					return successful;
				}

				tree.filterBlacklist(loadedBlacklist);

				gson.toJson(tree, Region.class, jWriter);
			}
			jWriter.endArray();
			jWriter.close();

			if (regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive())
			{
				try
				{
					regionTreePreLoaderThread.join(15000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			File newf = new File(context.getFilesDir(), "regiontree-temp");
			String filename = getRegionTreeFilename();
			File oldf = new File(context.getFilesDir(), filename);
			// With no tree cached in memory but an old file on disk, the download is discarded and
			// false returned; otherwise the old file is replaced. The cached regionTree field is
			// not refreshed here.
			if (regionTree == null && oldf.exists())
			{
				newf.delete();
				successful = false;
			} else
			{
				oldf.delete();
				// The old file is deleted first, so a failed rename leaves no private tree and
				// getRegionTree falls back to the bundled asset.
				successful = newf.renameTo(oldf);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			successful = false;
		}

		return successful;
	}

	/**
	 * Fetches a comma-separated list of integer region ids from the settings host; a missing,
	 * empty or unparsable answer returns a fixed default list instead.
	 */
	private List<Integer> loadRegionBlacklist()
	{
		Log.i(getClass(), "loading region blacklist");

		// Uses the testing server's base host when testing server data is set, otherwise a fixed
		// production host.
		String httpRequest = "http://" + (AppProperties.getTestingServerData() == null ? "mobileapps.tourportal.example"
				: MyApplication.getApiBaseHost()) + "/settings/regionsblacklist.txt";

		InputStream stream = loadStreamFromWebRequest(httpRequest);
		// no answer reads as an empty one, which falls back to the defaults
		BufferedReader br = stream == null ? null : new BufferedReader(new InputStreamReader(stream));
		StringBuilder sbuilder = new StringBuilder();
		String line;
		try
		{
			// br is null when there was no answer, so the loop reads nothing and the result stays
			// empty.
			while (br != null && (line = br.readLine()) != null)
			{
				sbuilder.append(line);
			}
		} catch (IOException e)
		{
			Log.e(getClass(), "error while loading region blacklist");
			e.printStackTrace();
		}

		// substring(0) yields the collected text as a String, empty when nothing was read.
		String result = sbuilder.substring(0);
		if (result != null && result.length() > 0)
		{
			Log.i(getClass(), "region blacklist loaded: " + result);

			// 10,11 gives [10, 11]; 10,x throws on the second entry and falls through to the
			// defaults, dropping 10 as well. Spaces are not trimmed, so 10, 11 also fails on the
			// second entry.
			String[] splitString = result.split(",");
			List<Integer> resultList = new ArrayList<Integer>();
			try
			{
				for (String id : splitString)
				{
					resultList.add(Integer.parseInt(id));
				}
				return resultList;
			} catch (NumberFormatException e)
			{
				Log.e(getClass(), "error while parsing region blacklist");
			}

		}

		Log.i(getClass(), "region blacklist not valid");

		// providing some default values
		Integer[] defaultBl = new Integer[] { 3113, 3115, 3117, 3118, 3119, 3120, 3121, 3122, 3123, 3124, 3125, 3126,
				3127 };
		// Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
		// defaults.
		return Arrays.asList(defaultBl);
	}

	/**
	 * Collects the distinct region ids referenced by the category's list file, optionally only
	 * from elements whose sourceId is among stateIds; returns null when the file cannot be read.
	 */
	public HashSet<String> getRegionIdsOfCategory(String parentCategoryItemId, String[] stateIds)
	{
		HashSet<String> resultRegionIds = new HashSet<String>();

		String filename = "oids-" + mApiSettings.getLanguage() + "-" + parentCategoryItemId;

		try
		{
			JsonReader reader;
			try
			{
				reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
			} catch (FileNotFoundException e)
			{
				Log.e(getClass(), "FileNotFound - looking in ApiCache ... ");
				reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
						"ApiCache/" + filename + APICACHE_FILE_EXTENSION))));
			}

			// filterOids reads the same file in a separate pass and returns the array positions
			// that passed, which are matched against the running index below.
			Set<Integer> stateFilteredOidPositions = null;
			if (stateIds != null && stateIds.length > 0)
				stateFilteredOidPositions = filterOids(filename, null, stateIds, null);

			int index = 0;
			reader.beginArray();
			while (reader.hasNext())
			{

				// An element that is not selected is skipped whole, but the index still advances
				// so positions stay aligned with filterOids.
				if (stateFilteredOidPositions == null || stateFilteredOidPositions.contains(index))
				{
					reader.beginObject();
					boolean containsRegions = true;

					// skip all values up to the "regions" entry
					while (!reader.nextName().equals("regions"))
					{
						reader.skipValue();
						// Reaching the end of the object before any regions key marks the element
						// as having none.
						if (reader.peek() == JsonToken.END_OBJECT)
						{
							containsRegions = false;
							break;
						}
					}

					if (containsRegions)
					{
						reader.beginArray();

						while (reader.peek() != JsonToken.END_ARRAY)
						{
							String extractedRegionId = reader.nextString();
							resultRegionIds.add(extractedRegionId);
						}

						reader.endArray();

						// The keys after regions are drained so endObject finds the object's end.
						while (reader.peek() != JsonToken.END_OBJECT)
						{
							reader.nextName();
							reader.skipValue();
						}

					}
					reader.endObject();
				} else
				{
					reader.skipValue();
				}
				index++;
			}
			reader.endArray();
			reader.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			// Only I/O errors are caught here; a token of unexpected type raises an unchecked
			// exception to the caller.
			resultRegionIds = null;
		}

		return resultRegionIds;
	}

	// returns the positions of the elements matching the requested filters, null if nothing is to be filtered
	private Set<Integer> filterOids(String filename, final String[] requestedRegionIds, final String[] requestedIdsources,
			final String[] requestedOldIds) throws IOException
	{
		// An element matches when every active filter matches, and a filter matches when at least
		// one requested value equals the element's value. Whichever of regions, sourceId and id
		// comes first in the stream picks the branch, and that branch then searches forward for
		// the remaining keys, so they must follow it in the object. An empty requested array
		// counts as inactive; if all three are empty the result is an empty set.
		Set<Integer> filteredOidPositions = null;
		// Without a filename or without any filter array the method returns null, which callers
		// read as no filtering at all.
		if (filename != null
				&& (requestedRegionIds != null || requestedIdsources != null || requestedOldIds != null))
		{
			try
			{
				boolean filterForRegions = requestedRegionIds != null && requestedRegionIds.length > 0;
				boolean filterForIdsources = requestedIdsources != null && requestedIdsources.length > 0;
				boolean filterForOldIds = requestedOldIds != null && requestedOldIds.length > 0;

				// From here on the result is a set; one that stays empty means no element matched.
				filteredOidPositions = new HashSet<Integer>();

				JsonReader jReader;

				try
				{
					// Same storage-first, asset-second choice as getOidsElements, so the positions
					// refer to the array the caller reads.
					jReader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
				} catch (FileNotFoundException e)
				{
					jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
							"ApiCache/" + filename + APICACHE_FILE_EXTENSION))));
				}

				// Counts every element, matched or not, and is the value stored in the result.
				int index = 0;

				jReader.beginArray();
				while (jReader.hasNext())
				{

					// Starts true; it becomes false once a relevant key is found and true again
					// only on a match.
					boolean containsAllRequestedValues = true;

					jReader.beginObject();

					String currentKey = null;

					// find the first key relevant for the requested filters
					while (true)
					{
						// Advances to the first key of an active filter; an element with none of
						// them ends with currentKey null and is not added.
						currentKey = jReader.nextName();

						if ((currentKey.equals("regions") && filterForRegions)
								|| (currentKey.equals("sourceId") && filterForIdsources)
								|| (currentKey.equals("id") && filterForOldIds))
						{
							break;
						}
						jReader.skipValue();
						if (jReader.peek() == JsonToken.END_OBJECT)
						{
							currentKey = null;
							break;
						}
					}

					// Any element reaching this block must prove each active filter; an element
					// that lacks a required key is left out.
					if (currentKey != null)
					{
						containsAllRequestedValues = false;

						// sourceId came first: compare it, then look ahead for regions or id,
						// whichever comes next, and require that one too.
						if (currentKey.equals("sourceId"))
						{
							String idsource = jReader.nextString();

							for (String requestedIdsource : requestedIdsources)
							{
								if (requestedIdsource.equals(idsource))
								{
									containsAllRequestedValues = true;
									break;
								}
							}

							// The remaining filters are checked only after sourceId matched; a
							// mismatch leaves the element rejected without reading further keys.
							if (containsAllRequestedValues && (filterForRegions || filterForOldIds))
							{
								containsAllRequestedValues = false;

								while (true)
								{
									currentKey = jReader.nextName();
									// Keys of inactive filters are skipped; at the object's end
									// currentKey becomes null and the element fails, because the
									// flag was reset to false.
									if ((!currentKey.equals("regions") || !filterForRegions)
											&& (!currentKey.equals("id") || !filterForOldIds))
									{
										jReader.skipValue();
										if (jReader.peek() != JsonToken.END_OBJECT)
										{
											continue;
										}
										currentKey = null;
									}

									if (currentKey != null)
									{
										if (currentKey.equals("regions"))
										{
											jReader.beginArray();

											while (jReader.peek() != JsonToken.END_ARRAY)
											{
												// After a match the remaining entries are skipped,
												// not compared, so the array is still read up to its
												// end.
												if (!containsAllRequestedValues)
												{
													String regionId = jReader.nextString();

													for (String requestedRegionId : requestedRegionIds)
													{
														if (regionId.equals(requestedRegionId))
														{
															containsAllRequestedValues = true;
															break;
														}
													}
												} else
												{
													jReader.skipValue();
												}
											}

											jReader.endArray();

											// regions came second; if id is filtered too it must
											// appear after regions.
											if (containsAllRequestedValues && filterForOldIds)
											{
												containsAllRequestedValues = false;

												// nextKey returns null at the object's end, so the
												// search stops without reading past the object.
												currentKey = nextKey(jReader);
												while (currentKey != null && !currentKey.equals("id"))
												{
													jReader.skipValue();
													currentKey = nextKey(jReader);
												}

												if (currentKey != null)
												{
													String id = jReader.nextString();

													for (String requestedOldId : requestedOldIds)
													{
														if (requestedOldId.equals(id))
														{
															containsAllRequestedValues = true;
															break;
														}
													}
												}
											}

										} else if (currentKey.equals("id"))
										{
											String id = jReader.nextString();

											for (String requestedOldId : requestedOldIds)
											{
												if (requestedOldId.equals(id))
												{
													containsAllRequestedValues = true;
													break;
												}
											}

											// id came second and regions is still required; a
											// match here adds the index at once, and the add after
											// the element adds it again, which the set absorbs.
											if (containsAllRequestedValues && filterForRegions)
											{
												containsAllRequestedValues = false;

												while (true)
												{
													currentKey = jReader.nextName();
													if (!currentKey.equals("regions"))
													{
														jReader.skipValue();
														if (jReader.peek() != JsonToken.END_OBJECT)
														{
															continue;
														}
														currentKey = null;
													}

													if (currentKey != null)
													{
														jReader.beginArray();

														while (jReader.peek() != JsonToken.END_ARRAY)
														{
															if (!containsAllRequestedValues)
															{
																String regionId = jReader.nextString();

																for (String requestedRegionId : requestedRegionIds)
																{
																	if (regionId.equals(requestedRegionId))
																	{
																		filteredOidPositions.add(index);
																		containsAllRequestedValues = true;
																		break;
																	}
																}
															} else
															{
																jReader.skipValue();
															}
														}

														jReader.endArray();
													}
													break;
												}

											}

										}
									}
									// This loop makes a single pass; it exists only so that
									// continue can skip unrelated keys.
									break;
								}

							}
						} else if (currentKey.equals("regions"))
						{

							// regions came first: any requested id in the element's list is enough
							// for this filter.
							jReader.beginArray();

							while (jReader.peek() != JsonToken.END_ARRAY)
							{
								if (!containsAllRequestedValues)
								{
									String regionId = jReader.nextString();

									for (int r = 0; r < requestedRegionIds.length; r++)
									{
										if (regionId.equals(requestedRegionIds[r]))
										{
											containsAllRequestedValues = true;
											break;
										}
									}
								} else
								{
									jReader.skipValue();
								}
							}

							jReader.endArray();

							// With regions matched, sourceId or id must follow if those filters
							// are active.
							if (containsAllRequestedValues && (filterForIdsources || filterForOldIds))
							{
								containsAllRequestedValues = false;

								// Searches for whichever active key comes next, skipping all
								// others.
								currentKey = nextKey(jReader);
								while (currentKey != null && (!currentKey.equals("sourceId") || !filterForIdsources)
										&& (!currentKey.equals("id") || !filterForOldIds))
								{
									jReader.skipValue();
									currentKey = nextKey(jReader);
								}

								if (currentKey != null)
								{
									if (currentKey.equals("sourceId"))
									{
										String idsource = jReader.nextString();

										for (String requestedIdsource : requestedIdsources)
										{
											if (requestedIdsource.equals(idsource))
											{
												containsAllRequestedValues = true;
												break;
											}
										}

										// sourceId came after regions; id, if filtered, must come
										// after sourceId.
										if (containsAllRequestedValues && filterForOldIds)
										{
											containsAllRequestedValues = false;

											currentKey = nextKey(jReader);
											while (currentKey != null && !currentKey.equals("id"))
											{
												jReader.skipValue();
												currentKey = nextKey(jReader);
											}
											if (currentKey != null)
											{
												String id = jReader.nextString();

												for (String requestedOldId : requestedOldIds)
												{
													if (requestedOldId.equals(id))
													{
														containsAllRequestedValues = true;
														break;
													}
												}
											}
										}
									} else if (currentKey.equals("id"))
									{
										String id = jReader.nextString();

										for (String requestedOldId : requestedOldIds)
										{
											if (requestedOldId.equals(id))
											{
												containsAllRequestedValues = true;
												break;
											}
										}

										// Order here was regions, id, sourceId; the element passes
										// only if sourceId matches as well.
										if (containsAllRequestedValues && filterForIdsources)
										{
											containsAllRequestedValues = false;

											while (true)
											{
												currentKey = jReader.nextName();
												if (!currentKey.equals("sourceId"))
												{
													jReader.skipValue();
													if (jReader.peek() != JsonToken.END_OBJECT)
													{
														continue;
													}
													currentKey = null;
												}
												if (currentKey != null)
												{
													String idsource = jReader.nextString();

													for (String requestedIdsource : requestedIdsources)
													{
														if (requestedIdsource.equals(idsource))
														{
															containsAllRequestedValues = true;
															break;
														}
													}

												}
												break;
											}

										}
									}

								}

							}

						} else if (currentKey.equals("id"))
						{
							// id came first: compare it, then look ahead for regions or sourceId.
							String id = jReader.nextString();

							for (String requestedOldId : requestedOldIds)
							{
								if (requestedOldId.equals(id))
								{
									containsAllRequestedValues = true;
									break;
								}
							}

							// A mismatched id rejects the element at once; the remaining keys are
							// drained below.
							if (containsAllRequestedValues && (filterForRegions || filterForIdsources))
							{
								containsAllRequestedValues = false;

								while (true)
								{
									currentKey = jReader.nextName();
									if ((!currentKey.equals("regions") || !filterForRegions)
											&& (!currentKey.equals("sourceId") || !filterForIdsources))
									{
										jReader.skipValue();
										if (jReader.peek() != JsonToken.END_OBJECT)
										{
											continue;
										}
										currentKey = null;
									}
									if (currentKey != null)
									{
										if (currentKey.equals("regions"))
										{
											jReader.beginArray();

											while (jReader.peek() != JsonToken.END_ARRAY)
											{
												if (!containsAllRequestedValues)
												{
													String regionId = jReader.nextString();

													for (String requestedRegionId : requestedRegionIds)
													{
														if (regionId.equals(requestedRegionId))
														{
															containsAllRequestedValues = true;
															break;
														}
													}
												} else
												{
													jReader.skipValue();
												}
											}

											jReader.endArray();

											// Order here was id, regions; sourceId, if filtered,
											// must follow.
											if (containsAllRequestedValues && filterForIdsources)
											{
												containsAllRequestedValues = false;

												while (true)
												{
													currentKey = jReader.nextName();
													if (!currentKey.equals("sourceId"))
													{
														jReader.skipValue();
														if (jReader.peek() != JsonToken.END_OBJECT)
														{
															continue;
														}
														currentKey = null;
													}
													if (currentKey != null)
													{
														String idsource = jReader.nextString();

														for (String requestedIdsource : requestedIdsources)
														{
															if (requestedIdsource.equals(idsource))
															{
																containsAllRequestedValues = true;
																break;
															}
														}

													}
													break;
												}

											}

										} else if (currentKey.equals("sourceId"))
										{
											String idsource = jReader.nextString();

											for (String requestedIdsource : requestedIdsources)
											{
												if (requestedIdsource.equals(idsource))
												{
													containsAllRequestedValues = true;
													break;
												}
											}

											// Order here was id, sourceId; regions must follow if
											// it is filtered.
											if (containsAllRequestedValues && filterForRegions)
											{

												containsAllRequestedValues = false;

												while (true)
												{
													currentKey = jReader.nextName();
													if (!currentKey.equals("regions"))
													{
														jReader.skipValue();
														if (jReader.peek() != JsonToken.END_OBJECT)
														{
															continue;
														}
														currentKey = null;
													}
													if (currentKey != null)
													{
														jReader.beginArray();

														while (jReader.peek() != JsonToken.END_ARRAY)
														{
															if (!containsAllRequestedValues)
															{
																String regionId = jReader.nextString();

																for (String requestedRegionId : requestedRegionIds)
																{
																	if (regionId.equals(requestedRegionId))
																	{
																		// As in the mirrored branch, the index is added both
																		// here and after the element; the set keeps one
																		// copy.
																		filteredOidPositions.add(index);
																		containsAllRequestedValues = true;
																		break;
																	}
																}
															} else
															{
																jReader.skipValue();
															}
														}

														jReader.endArray();
													}
													break;
												}

											}

										}
									}
									break;
								}

							}

						}
						// With regions {r1} and sourceId {s2} requested, an element {id 5,
						// sourceId s2, regions [r1, r3]} matches sourceId, then finds regions,
						// matches r1 and is added; with sourceId s9 it is rejected without reading
						// regions.
						if (containsAllRequestedValues)
							filteredOidPositions.add(index);
					}

					// Remaining keys are drained so endObject sees the object's end whatever
					// branch ran.
					while (jReader.peek() != JsonToken.END_OBJECT)
					{
						jReader.nextName();
						jReader.skipValue();
					}

					jReader.endObject();

					// Advances for every element so positions line up with the caller's pass.
					index++;
				}
				jReader.endArray();

				jReader.close();
			} catch (IOException e)
			{
				e.printStackTrace();
				// An I/O failure returns null, which callers treat as no filtering, so every
				// element is returned.
				filteredOidPositions = null;
			}
		}

		return filteredOidPositions;
	}

	// the next key of the object being read, null at its end
	private static String nextKey(JsonReader jReader) throws IOException
	{
		return jReader.peek() == JsonToken.END_OBJECT ? null : jReader.nextName();
	}

	/**
	 * Reads a whole private list file into TourOrPoi objects with a plain Gson; a missing file
	 * yields an empty list. Unless language fallback is on, elements with a null or empty title
	 * are dropped.
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String filename) throws Exception
	{
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		// ist Datei in Storage vorhanden?

		File f = context.getFileStreamPath(filename);
		// Checking existence first turns a missing file into an empty list instead of an
		// exception.
		if (f.exists())
		{
			JsonReader jReader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));

			Gson gson = new Gson();
			jReader.beginArray();
			while (jReader.hasNext())
			{
				TourOrPoi tour = gson.fromJson(jReader, TourOrPoi.class);
				if (!mApiSettings.getLanguageFallback() && (tour.getTitle()== null || tour.getTitle().equals("")))
				{
					continue;
				}
				else
				{
					elements.add(tour);
				}
			}

			jReader.endArray();
			// Don't forget to close the stream!
			jReader.close();
		}
		return elements;
	}

	/**
	 * A missing or unreadable merkzettel list yields an empty list rather than an error.
	 */
	public ArrayList<TourOrPoi> recieveMerkzettelListElements() {
		ArrayList<TourOrPoi> merkzettelElements;
		try {
			merkzettelElements = receiveGsonsFromInternalStorage("oids-merkzettel");
		} catch (Exception e) {
			merkzettelElements = new ArrayList<TourOrPoi>();
		}

		return merkzettelElements;
	}

	/**
	 * Looks for the cached detail file in the current language first, then in each other allowed
	 * language in list order, and returns the first that parses; if none does, it throws
	 * IOException. Current en with allowed [de, en, fr] tries en, then de, then fr.
	 */
	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String elementID) throws Exception
	{
		DetailedTourOrPoi detailedTourOrPoi = null;
		String language = mApiSettings.getLanguage();
		detailedTourOrPoi = receiveDetailedGsonFromInternalStorage(elementID, language);

		if (detailedTourOrPoi == null)
		{
			// if nothing was found under the current language try to lookup the file for all other available languages
			for (int i = 0; i < mApiSettings.getAllowedLanguages().size(); i++)
			{
				String lang = mApiSettings.getAllowedLanguages().get(i);
				// The current language was already tried above, so it is skipped here.
				if (!lang.equals(language))
				{
					detailedTourOrPoi = receiveDetailedGsonFromInternalStorage(elementID, lang);
					if (detailedTourOrPoi != null)
						break;
				}
			}
		}

		if (detailedTourOrPoi == null)
		{
			String error = "Gson returned null. DetailData was found in InternalStorage, but its broken.";
			Log.e(getClass(), error);
			throw new IOException(error);
		}

		return detailedTourOrPoi;

	}

	/**
	 * Returns null when the file is missing or unreadable, since I/O errors are only printed; Gson
	 * syntax errors are unchecked and reach the caller.
	 */
	private DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String elementID, String language)
	{
		Log.i(getClass(), "Loading detailed data from cache. Language: " + language);
		String filename = "details-" + language + "-" + elementID;
		DetailedTourOrPoi detailedTourOrPoi = null;

		try
		{
			FileInputStream fis = context.openFileInput(filename);
			JsonReader jReader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
			Gson gson = new Gson();
			detailedTourOrPoi = gson.fromJson(jReader, DetailedTourOrPoi.class);

			jReader.close();
			fis.close();
		} catch (IOException e)
		{

			e.printStackTrace();
		}

		return detailedTourOrPoi;

	}

	/**
	 * Reads a GPXTrack from a JSON file; content that parses to nothing or lacks an id gives null,
	 * while a file that cannot be opened throws.
	 */
	public GPXTrack receiveGPXGsonFromFile(File file) throws Exception
	{
		GPXTrack gpxTrack = null;
		FileInputStream fis = new FileInputStream(file);
		JsonReader jReader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
		Gson gson = new Gson();
		gpxTrack = gson.fromJson(jReader, GPXTrack.class);

		jReader.close();
		fis.close();

		if (gpxTrack == null || gpxTrack.getId() == null)
		{
			String error = "Gson returned null. GPXTrack was found, but its broken.";
			Log.e(getClass(), error);
			gpxTrack = null;
		}

		return gpxTrack;
	}

	/**
	 * Replaces the file with the track as JSON. serializeSpecialFloatingPointValues lets NaN or
	 * infinite doubles be written instead of making Gson throw, and a GPXTrack is serialized with
	 * its own type so its extra fields are written too.
	 */
	public void cacheGPXTrackToFile(DetailedTourOrPoi track, File file) throws Exception
	{
		if (file.exists())
			file.delete();

		FileOutputStream fos = new FileOutputStream(file);
		JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
		GsonBuilder builder = new GsonBuilder();
		builder.serializeSpecialFloatingPointValues();
		Gson gson = builder.create();
		if (track instanceof GPXTrack)
			gson.toJson(track, GPXTrack.class, jWriter);
		else
			gson.toJson(track, DetailedTourOrPoi.class, jWriter);

		jWriter.close();
		fos.close();
	}

	/**
	 * True as soon as one character is a letter in any script; null or empty gives false.
	 */
	private boolean stringContainsLetters(String string)
	{
		if (string == null || string.length() == 0)
		{
			return false;
		}
		for (int i = 0; i < string.length(); i++)
		{
			if (Character.isLetter(string.charAt(i)))
			{
				return true;
			}
		}
		return false;
	}

	// accepts strings like 123, 456 or 123,456,789
	public Set<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String ids)
	{
		// Ids containing any letter are refused without a request, giving an empty set. The
		// response is read as an object whose first member is an array of detailed entries; each
		// becomes a DetailedTourOrPoi through transform, and untitled ones are dropped unless
		// language fallback is on. A failure midway keeps the entries already added.
		Set<DetailedTourOrPoi> detailedTourOrPois = new HashSet<DetailedTourOrPoi>();

		if (!stringContainsLetters(ids))
		{
			String request = "/oois/" + ids + "?display=verbose&categoryHandling=fallback&key="
					+ mApiSettings.getApiKey();
			InputStream inputStream = getFromWeb(request);

			if (inputStream != null)
			{
				try
				{
					JsonReader jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
					Gson gson = new Gson();
					jReader.beginObject();
					// Only the first member is read; if the object has further members endObject
					// throws, and the generic catch logs it while keeping the entries collected.
					jReader.nextName();
					jReader.beginArray();

					while (jReader.hasNext())
					{
						DetailedWebTourOrPoi wDetailedTop = gson.fromJson(jReader, DetailedWebTourOrPoi.class);
						if (!mApiSettings.getLanguageFallback() && !wDetailedTop.hasTitle())
						{
							continue;
						} else
						{
							detailedTourOrPois.add(wDetailedTop.transform());
						}

					}
					jReader.endArray();
					jReader.endObject();

					jReader.close();
					inputStream.close();
				} catch (UnsupportedEncodingException e)
				{

					e.printStackTrace();
				} catch (IOException e)
				{
					Log.v(getClass(), "receiveDetailedTourORPoisFromWeb: no json format");
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.e(getClass(), "catched Exception in receiveDetailedTourOrPoisFromWeb()");
				}

			} else
			{
				Log.d(getClass(), "receiveDetailedTourORPoisFromWeb: request failed");
			}
		}

		return detailedTourOrPois;

	}

	/**
	 * Same request as receiveDetailedTourOrPoisFromWeb, but parsed into list entries and without
	 * the letter check on ids.
	 */
	public Set<TourOrPoi> getFullDataGsonsFromWeb(String ids)
	{
		String request = "/oois/" + ids + "?display=verbose&categoryHandling=fallback&key="
				+ mApiSettings.getApiKey();
		return recieveTourOrPoisFromWeb(request);
	}

	/**
	 * Unlike the detailed reader, reads every member of the top-level object as an array of list
	 * entries, so all arrays in the response contribute. Returns an empty set, never null, when
	 * the request fails.
	 */
	private Set<TourOrPoi> recieveTourOrPoisFromWeb(String request)
	{
		InputStream inputStream = getFromWeb(request);

		Set<TourOrPoi> elements = new HashSet<TourOrPoi>();

		if (inputStream != null)
		{
			try
			{
				JsonReader jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				Gson gson = new Gson();

				jReader.beginObject();

				// Loops while a member name follows, stopping at the object's end.
				while (jReader.peek() == JsonToken.NAME)
				{

					jReader.nextName();
					jReader.beginArray();
					while (jReader.hasNext())
					{
						// Each entry is parsed as WebTourOrPoi and converted to TourOrPoi with
						// transform before it is kept.
						WebTourOrPoi wTop = gson.fromJson(jReader, WebTourOrPoi.class);
						if (!mApiSettings.getLanguageFallback() && !wTop.hasTitle())
						{
							continue;
						} else
						{
							elements.add(wTop.transform());
						}

					}
					jReader.endArray();
				}

				jReader.endObject();

				jReader.close();
				inputStream.close();
			} catch (UnsupportedEncodingException e)
			{

				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				Log.v(getClass(), "recieveTourOrPoisFromWeb: no json format");
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.e(getClass(), "Error - Exception catched");
			}
		} else
		{
			Log.d(getClass(), "recieveTourOrPoisFromWeb: Request failed");
		}

		return elements;
	}

	/**
	 * "merkzettel" is stored without a language, all other lists per language. The list's
	 * last-modified stamp stays as it is, so the next update still asks for every change since.
	 */
	public void cacheGsonsToInternalStorage(String categoryId, ArrayList<TourOrPoi> elements)
	{
		try
		{
			String filename;
			// Language de and category 12 give oids-de-12; merkzettel always gives oids-merkzettel
			// whatever the language.
			filename = categoryId.equals("merkzettel") ? "oids-merkzettel"
					: "oids-" + mApiSettings.getLanguage() + "-" + categoryId;
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			GsonBuilder builder = new GsonBuilder();
			// The list is written through TourOrPoiGsonAdapter, the same adapter getOidsElements
			// and updateCategoryOids use when reading list files.
			builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
			Gson gson = builder.create();

			// The anonymous TypeToken subclass captures the generic list type, so each element is
			// written through the TourOrPoi adapter.
			Type listType = new TypeToken<ArrayList<TourOrPoi>>()
			{
			}.getType();
			gson.toJson(elements, listType, jWriter);

			jWriter.close();
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void cacheDetailedGsonToInternalStorage(String elementID, DetailedTourOrPoi detailedTourOrPoi)
	{
		try
		{
			// Only the current language is used for writing, while the reader also tries the other
			// allowed languages.
			String filename = "details-" + mApiSettings.getLanguage() + "-" + elementID;
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();

			gson.toJson(detailedTourOrPoi, DetailedTourOrPoi.class, jWriter);

			jWriter.close();
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void removeDetailedGsonFromInternalStorage(String elementID)
	{
		// Only the current language's copy is removed; delete on a missing file simply returns
		// false.
		File descriptionFile = context.getFileStreamPath("details-" + mApiSettings.getLanguage() + "-" + elementID);
		if (descriptionFile != null)
			descriptionFile.delete();
	}

	public void cacheDetailedGsonsToInternalStorage(Set<DetailedTourOrPoi> detailedTourOrPois)
	{
		for (DetailedTourOrPoi d : detailedTourOrPois)
		{
			// Each detail file is keyed by the element's own id.
			cacheDetailedGsonToInternalStorage(d.getId(), d);
		}
	}

	private InputStream getFromWeb(String requestString)
	{
		// Project host plus project id plus the localized path; returns null when the request
		// fails.
		String localizedRequest = setLanguageInRequest(requestString);
		String httpRequest = MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + localizedRequest;
		Log.d(getClass(), "getFromWeb: RequestString: " + httpRequest);
		return loadStreamFromWebRequest(httpRequest);
	}

	private InputStream getFromWebWithoutProjectId(String requestString)
	{
		String localizedRequest = setLanguageInRequest(requestString);
		// Uses the API host without a project id; the region tree requests go through here.
		String httpRequest = MyApplication.getApiHostUrl() + localizedRequest;
		Log.d(getClass(), "getFromWeb: RequestString: " + httpRequest);
		return loadStreamFromWebRequest(httpRequest);
	}

	/**
	 * Executes a GET and hands back the open response stream, which the caller must read and
	 * close. Returns null on an unknown host, a protocol or I/O error, or a response without an
	 * entity.
	 */
	private InputStream loadStreamFromWebRequest(String requestString)
	{
		HttpGet get = new HttpGet(requestString);
		get.addHeader(headerType, header);
		get.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());
		try
		{

			DefaultHttpClient client = MyApplication.getHttpClient();

			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				return entity.getContent();
			}

		} catch (UnknownHostException e)
		{
			Log.d(getClass(), "getStreamFromWebRequest: UnknownHostException catched");

		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the URL-encoded query to /search, optionally scoped to a category, and returns the
	 * string value of the first member of each object in the response's first array. A failure
	 * returns whatever was collected before it.
	 */
	public ArrayList<String> searchOnWeb(String userquery, String categoryId)
	{
		ArrayList<String> elementIds = new ArrayList<String>();
		InputStream inputstream = null;
		try
		{
			String requestString = "/search";
			if (categoryId != null)
			{
				requestString = requestString.concat("/" + categoryId);
			}
			// URLEncoder turns spaces into plus signs, so the query alte burg is sent as
			// q=alte+burg.
			requestString = requestString.concat("?q=" + URLEncoder.encode(userquery, "UTF-8"));

			inputstream = getFromWeb(requestString);
			if (inputstream != null)
			{
				JsonReader jReader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
				jReader.beginObject();
				jReader.nextName();
				jReader.beginArray();
				while (jReader.hasNext())
				{
					// Each result object is expected to hold a single member; further members make
					// endObject throw, which the catch turns into a partial result.
					jReader.beginObject();
					jReader.nextName();
					elementIds.add(jReader.nextString());
					jReader.endObject();
				}
				jReader.endArray();

				jReader.endObject();

				jReader.close();
				inputstream.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return elementIds;
	}

	/**
	 * Region descriptions are cached per language; a missing file throws, which
	 * getRegionDescription catches.
	 */
	private RegionDescription getRegionDescriptionFromInternalStorage(String objectId) throws Exception
	{
		String filename = "regionDesc-" + mApiSettings.getLanguage() + "-" + objectId;
		FileInputStream fis = context.openFileInput(filename);

		JsonReader jReader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

		Gson gson = new Gson();

		RegionDescription regionDesc = gson.fromJson(jReader, RegionDescription.class);

		jReader.close();
		fis.close();
		return regionDesc;
	}

	private RegionDescription getRegionDescriptionFromWeb(String objectId)
	{
		// The URL already has a query string, so setLanguageInRequest appends the language with an
		// ampersand.
		String httpRequest = MyApplication.getRegionHostUrl() + objectId + "?fallback=true&key="
				+ mApiSettings.getApiKey();
		httpRequest = setLanguageInRequest(httpRequest);
		InputStream inputStream = loadStreamFromWebRequest(httpRequest);
		return this.<RegionDescription> readJsonFromStream(inputStream, RegionDescription.class);
	}

	private void cacheRegionDescriptionToInternalStorage(String objectId, RegionDescription regionDesc)
	{
		try
		{
			String filename = "regionDesc-" + mApiSettings.getLanguage() + "-" + objectId;
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(regionDesc, RegionDescription.class, jWriter);
			jWriter.close();
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cache first; a missing or stale description, as judged by isUpToDate, is fetched again,
	 * stamped with the current time and cached. If that fetch fails, null is returned even when a
	 * stale cached copy existed.
	 */
	public RegionDescription getRegionDescription(String objectId)
	{
		RegionDescription regionDesc = null;

		try
		{
			regionDesc = getRegionDescriptionFromInternalStorage(objectId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (regionDesc == null || !regionDesc.isUpToDate())
		{
			regionDesc = getRegionDescriptionFromWeb(objectId);
			if (regionDesc != null)
			{
				// The load time is stamped before caching so isUpToDate can judge the cached copy
				// later.
				regionDesc.setLastLoadedTime(System.currentTimeMillis());
				cacheRegionDescriptionToInternalStorage(objectId, regionDesc);
			}

		}

		return regionDesc;
	}

	private Weather getWeatherFromInternalStorage(String objectId) throws Exception
	{
		// Weather is cached per language and object id.
		String filename = "weather-" + mApiSettings.getLanguage() + "-" + objectId;
		FileInputStream fis = context.openFileInput(filename);

		JsonReader jReader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

		Gson gson = new Gson();

		Weather weather = gson.fromJson(jReader, Weather.class);

		jReader.close();
		fis.close();
		return weather;
	}

	private Weather getWeatherFromWeb(String objectId)
	{
		// Built from project host and project id like getFromWeb, with fallback and key added
		// before the language.
		String httpRequest = MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + "/weather/" + objectId
				+ "?fallback=true&key=" + mApiSettings.getApiKey();
		httpRequest = setLanguageInRequest(httpRequest);
		InputStream inputStream = loadStreamFromWebRequest(httpRequest);
		return this.<Weather> readJsonFromStream(inputStream, Weather.class);
	}

	private void cacheWeatherToInternalStorage(String objectId, Weather weather)
	{
		try
		{
			String filename = "weather-" + mApiSettings.getLanguage() + "-" + objectId;
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(weather, Weather.class, jWriter);
			jWriter.close();
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Weather getWeather(DetailedTourOrPoi object)
	{
		// Wraps the object's coordinates in a Location with a placeholder provider name so both
		// overloads share one path.
		Location location = new Location("temp");
		location.setLatitude(object.getLatitude());
		location.setLongitude(object.getLongitude());
		return getWeather(object.getId(), location);
	}

	/**
	 * Uses the cached weather while isValid holds; otherwise fetches it, and only a valid fetched
	 * result gets a place name and is cached. An invalid fetched result is still returned,
	 * uncached.
	 */
	public Weather getWeather(String objectId, Location objectLocation)
	{
		Weather weather = null;

		try
		{
			weather = getWeatherFromInternalStorage(objectId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (weather == null || !weather.isValid())
		{
			weather = getWeatherFromWeb(objectId);

			if (weather != null)
			{
				if (weather.isValid())
				{

					if (objectLocation != null)
					{

						List<Address> addresses = null;
						// Geocoder errors are swallowed, leaving the weather without a location
						// string.
						Geocoder geocoder = new Geocoder(context);

						try
						{
							addresses = geocoder.getFromLocation(objectLocation.getLatitude(),
									objectLocation.getLongitude(), 1);

						} catch (Exception e)
						{
							e.printStackTrace();
						}

						// An empty address list leaves the location string unset instead of
						// falling back to coordinates.
						if (addresses != null && addresses.size() > 0)
						{

							Address address = addresses.get(0);
							String strReturnAddress = "";
							if (address != null && address.getFeatureName() != null)
							{
								strReturnAddress += address.getFeatureName();
								// Unnamed Road, Forest becomes Forest.
								if (strReturnAddress.startsWith("Unnamed Road, "))
								{
									strReturnAddress = strReturnAddress.replace("Unnamed Road, ", "");
								}

							}
							// Without a usable feature name, the coordinates are used instead,
							// such as 1.5, 2.25.
							if (strReturnAddress.equals(""))
							{
								strReturnAddress += objectLocation.getLatitude()
										+ ", "
										+ objectLocation.getLongitude();
							}

							weather.setLocationString(strReturnAddress);
						}
					}

					// Caching happens only for valid results, so the place name is stored together
					// with the weather.
					cacheWeatherToInternalStorage(objectId, weather);
				}
			}
		}

		return weather;

	}

	/**
	 * A failed fetch keeps the cached menu.
	 */
	public void updateAndSaveDynamicMenu(String menuIdentifier)
	{
		Log.i(getClass(), "Updating dynamic menu " + menuIdentifier + " ...");
		// Always asks the web and ignores the cached copy.
		DynamicMenu menu = getDynamicMenuFromWeb(menuIdentifier);
		if (menu != null)
			cacheDynamicMenuToInternalStorage(menuIdentifier, menu);
	}

	/**
	 * Cache first and the web only when no cached copy exists, so this never refreshes a cached
	 * menu; updateAndSaveDynamicMenu does that.
	 */
	public DynamicMenu loadDynamicMenu(String menuIdentifier)
	{
		DynamicMenu menu = getDynamicMenuFromInternalStorage(menuIdentifier);

		if (menu != null)
		{
			Log.i(getClass(), "took dynamic menu from internal storage");
			// menu loaded
			return menu;
		}

		menu = getDynamicMenuFromWeb(menuIdentifier);

		if (menu != null)
		{
			Log.i(getClass(), "took dynamic menu loaded from web");
			cacheDynamicMenuToInternalStorage(menuIdentifier, menu);
			return menu;
		}

		// nothing loaded
		return null;
	}

	/**
	 * The path joins base host, dynamic/menu, the bundle id resource, android, the identifier and
	 * the language; the language is a path segment, not a lang parameter, because
	 * setLanguageInRequest is not applied.
	 */
	private DynamicMenu getDynamicMenuFromWeb(String menuIdentifier)
	{
		String httpRequest = "http://" + (AppProperties.getTestingServerData() == null ? "mobileapps.tourportal.example"
				: MyApplication.getApiBaseHost()) + "/dynamic/menu/";
		httpRequest += context.getString(R.string.bundle_id) + "/";
		httpRequest += "android/";
		httpRequest += menuIdentifier + "/";
		httpRequest += mApiSettings.getLanguage();

		InputStream inputStream = loadStreamFromWebRequest(httpRequest);
		return this.<DynamicMenu> readJsonFromStream(inputStream, DynamicMenu.class);
	}

	/**
	 * Returns null when the file is missing, unreadable or empty; a Gson syntax error is unchecked
	 * and not caught here.
	 */
	private DynamicMenu getDynamicMenuFromInternalStorage(String menuIdentifier)
	{
		DynamicMenu menu = null;
		String filename = "dynamicmenus-";
		filename += menuIdentifier + "-";
		filename += mApiSettings.getLanguage();

		try
		{
			FileInputStream fis = context.openFileInput(filename);

			JsonReader jReader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

			Gson gson = new Gson();

			menu = gson.fromJson(jReader, DynamicMenu.class);

			jReader.close();
			fis.close();

			// An empty file parses to null; throwing here routes it to the read-error log below.
			if (menu == null)
			{
				throw new IOException("error while reading content of " + filename);
			}
		} catch (FileNotFoundException e)
		{
			Log.e(getClass(), filename + " not found in internal storage");
		} catch (UnsupportedEncodingException e)
		{
			Log.e(getClass(), "content of " + filename + " could not be encoded");
		} catch (IOException e)
		{
			Log.e(getClass(), "error while reading content of " + filename);
		}

		return menu;
	}

	/**
	 * Stored under the name getDynamicMenuFromInternalStorage reads for the identifier.
	 */
	private void cacheDynamicMenuToInternalStorage(String menuIdentifier, DynamicMenu menu)
	{
		Log.d(getClass(), "writing dynamic menu to internal storage");
		try
		{
			String filename = "dynamicmenus-" + menuIdentifier + "-" + mApiSettings.getLanguage();
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(menu, DynamicMenu.class, jWriter);
			jWriter.close();
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ProjectConfiguration.VersionInfo getVersionInfoFromWeb()
	{
		// The version request has no query string, so it is sent with ?lang= added; returns null
		// when the request or parse fails.
		InputStream inputStream = getFromWeb(versionRequest);
		ProjectConfiguration projectConfig = this.<ProjectConfiguration> readJsonFromStream(inputStream, ProjectConfiguration.class);
		return projectConfig != null ? projectConfig.getVersionInfo() : null;
	}

	/**
	 * Parses the stream into one object of the given class; any I/O or Gson error yields null.
	 * Closing the JsonReader also closes the underlying stream.
	 */
	private <T> T readJsonFromStream(InputStream inputStream, Class<T> classOfT)
	{
		T resultObject = null;

		if (inputStream != null)
		{
			try
			{
				JsonReader jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				Gson gson = new Gson();
				resultObject = gson.fromJson(jReader, classOfT);
				jReader.close();

			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (JsonIOException e)
			{
				e.printStackTrace();
			} catch (JsonSyntaxException e)
			{
				e.printStackTrace();
			}
		}

		return resultObject;
	}

	/**
	 * Reads an object whose first member holds an array of trees and keeps the last tree parsed;
	 * null if the array is empty or anything fails.
	 */
	private Region recieveRegionTreeFromWeb(String requestString)
	{
		InputStream inputStream = getFromWebWithoutProjectId(requestString);

		Region tree = null;

		if (inputStream != null)
		{

			try
			{
				Gson gson = new Gson();
				JsonReader jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

				jReader.beginObject();
				jReader.nextName();

				jReader.beginArray();
				while (jReader.hasNext())
				{
					// Each iteration overwrites tree, so with several entries only the final one
					// is returned.
					tree = gson.fromJson(jReader, Region.class);
				}

				jReader.close();
				inputStream.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return tree;

	}

	private String getRegionTreeFilename()
	{
		// The name uses a fixed de segment and the integer resource region_tree, so the value 3
		// gives regiontree-de-3; the same name serves the private file and, with the extension,
		// the asset.
		return "regiontree-" + "de-"
				+ Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}

	/**
	 * Loads the region tree on a low-priority background thread in the same storage-then-asset
	 * order as getRegionTree, setting the field only after the array parsed; any failure deletes
	 * the private file.
	 */
	public void preLoadRegionTree()
	{
		Action.executeOnThread(Thread.MIN_PRIORITY, new Runnable()
		{
			@Override
			public void run()
			{

				Log.e(getClass(), "Preloading regiontree");
				JsonReader jReader;
				try
				{
					try
					{
						jReader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
					} catch (Exception e1)
					{
						Log.e(getClass(), "Didnt find regiontree in internal storage-> lookin in apicache");
						// Any exception opening the private file, not only a missing one, switches
						// to the bundled asset.
						jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
								"ApiCache/" + getRegionTreeFilename() + APICACHE_FILE_EXTENSION))));
						Log.e(getClass(), "found regiontree in apicache");
					}

					ArrayList<Region> regions = new ArrayList<Region>();
					Gson gson = new Gson();

					jReader.beginArray();
					while (jReader.hasNext())
					{
						Region region = gson.fromJson(jReader, Region.class);
						regions.add(region);
					}
					jReader.endArray();
					jReader.close();

					// A new list is assigned, so a caller that already holds the old list keeps it
					// unchanged.
					regionTree = new ArrayList<Region>();
					regionTree.addAll(regions);

				} catch (Exception e)
				{
					// Removing the private file makes the next attempt read the bundled copy.
					context.deleteFile(getRegionTreeFilename());
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Refreshes a category list incrementally: fetches entries changed since the stored stamp in
	 * batches of 20, writes them into oids-temp, appends the old entries that were not updated
	 * and, when a deletion check ran, still exist on the server, then renames the temp file over
	 * the list and stores a new stamp. With doAsync it runs on one low-priority thread and returns
	 * false if the previous one is alive; otherwise it runs inline. The return value only reports
	 * that work started.
	 */
	@Deprecated
	public boolean updateCategoryOids(final String categoryId, final TreeType treeType,
			boolean doAsync, final UpdateListener updateListener, final String filenameExtension)
	{
		Runnable updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{

				Set<String> removeOids = null;

				// When Setting says a deletion check is due, the full id list is fetched; an empty
				// or failed list disables deletion filtering for this run.
				if (Setting.app().checkForDeletedObjects(categoryId, treeType))
				{
					removeOids = getObjectIdListOfCategory(categoryId, treeType);
					Log.e(getClass(), "Checking for deleted objects");
					if (removeOids != null)
					{
						Log.e(getClass(), "ObjectIdList size: " + removeOids.size());
						if (removeOids.size() == 0)
						{
							removeOids = null;
						}
					} else
					{
						Log.e(getClass(), "ObjectIdList is null");
					}

				}

				// get timestamp of last update procedure
				// from the timestamp the array to define which data to update will be build
				String lastModified = getLastModified(categoryId + filenameExtension);

				// A null stamp means no lastModifiedAfter filter, so the whole category is
				// requested.
				String[] requestUrlArray = createObjectsRequestString(categoryId, treeType, lastModified, null);

				Set<TourOrPoi> updateElements = new HashSet<TourOrPoi>();

				// A null or empty batch array means the id request failed or returned nothing, so
				// no entries are fetched.
				if (requestUrlArray != null && requestUrlArray.length != 0)
				{
					for (int j = 0; j < requestUrlArray.length; j++)
					{
						// Each batch string is a comma-joined list of up to 20 ids.
						Set<TourOrPoi> tmp = getFullDataGsonsFromWeb(requestUrlArray[j]);
						if (tmp != null)
						{
							updateElements.addAll(tmp);
						}
						tmp.clear();
					}
				} else
				{
					Log.e(getClass(), "No category update necessary.");
				}

				int debugUpdateSize = updateElements.size();
				// Nothing is rewritten when no element changed and no deletion check ran.
				if (removeOids != null || updateElements.size() > 0)
				{

					Log.v(getClass(), "updateCategory(): objects update length =  " + updateElements.size());

					JsonReader jReader;

					try
					{

						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
						Gson gson = builder.create();

						// Writing to a temporary file keeps the current list readable until the
						// rename.
						FileOutputStream fos = context.openFileOutput("oids-temp", Context.MODE_PRIVATE);
						OutputStreamWriter fWriter = new OutputStreamWriter(fos);
						JsonWriter jWriter = new JsonWriter(fWriter);

						try
						{
							// Old entries come from the private file, else the bundled asset; if
							// neither opens, only the updated entries are written.
							jReader = new JsonReader(new InputStreamReader(context.openFileInput("oids-"
									+ mApiSettings.getLanguage() + "-"
									+ categoryId + filenameExtension), "UTF-8"));
						} catch (Exception e)
						{
							try
							{
								jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
										"ApiCache/oids-" + mApiSettings.getLanguage() + "-"
												+ categoryId + filenameExtension + APICACHE_FILE_EXTENSION)), "UTF-8"));
							} catch (Exception e1)
							{
								jReader = null;
								e1.printStackTrace();
							}
						}

						// Zum Debuggen der OID-Zahlen
						int debugCatSize = 0;
						int filteredOutByUpdate = 0;
						int filteredOutByIdlist = 0;

						jWriter.beginArray();

						// Updated entries are written first and their old versions skipped below
						// through updateElements.contains, which depends on how TourOrPoi defines
						// equals and hashCode.
						for (TourOrPoi top : updateElements)
						{
							gson.toJson(top, TourOrPoi.class, jWriter);
							debugCatSize++;
						}

						// Without an old list the result holds only the fetched entries.
						if (jReader != null)
						{
							jReader.beginArray();

							while (jReader.hasNext())
							{
								TourOrPoi top = gson.fromJson(jReader, TourOrPoi.class);
								if (updateElements.contains(top))
								{
									filteredOutByUpdate++;
									continue;

								}
								// With server ids {1, 2, 3} and stored entries 1 and 4, entry 4
								// counts as deleted and is left out, while entry 1 is kept unless
								// it was updated.
								if (removeOids != null && !removeOids.contains(top.getId()))
								{
									filteredOutByIdlist++;
									continue;
								}
								debugCatSize++;
								gson.toJson(top, TourOrPoi.class, jWriter);
							}
							jReader.endArray();
							jReader.close();
						}

						jWriter.endArray();
						jWriter.close();

						Log.e(getClass(),
								"NewCatSize = " + debugCatSize + " updateElementsSize = " + debugUpdateSize
										+ " and alreadyContained = " + filteredOutByUpdate + " deleted = "
										+ filteredOutByIdlist);
						// The target name matches the one read above, including the extension.
						String filename = "oids-" + mApiSettings.getLanguage() + "-" + categoryId + filenameExtension;

						// delete old File and write the new one
						File oldFile = new File(context.getFilesDir(), filename);
						// The old file is deleted before the rename moves the temporary file into
						// its place.
						oldFile.delete();
						File newFile = new File(context.getFilesDir(), "oids-temp");
						newFile.renameTo(oldFile);

						Log.d(getClass(), "updateCategory(): all saved : update sucessful");

						// write the NEW last update time stamp onto internal storage
						writeLastModifiedToInternalStorage(categoryId + filenameExtension);

						// The deletion check is marked done only after a run that used the full id
						// list.
						if (removeOids != null)
						{

							Setting.app().setCheckedForDeletedObjects(categoryId, treeType);

							Log.e(getClass(), "Checked for deleted objects: new whole size=" + removeOids.size()
									+ " and deleted"
									+ filteredOutByIdlist);
						}

						// The listener hears only about changed entries, never about deletions
						// alone.
						if (AppProperties.callDelegateAfterAsynchronousUpdates() && updateListener != null
								&& updateElements.size() > 0)
						{
							updateListener.onCategoryUpdateDone(categoryId, updateElements);
						}

					} catch (IOException | JsonParseException | IllegalStateException e)
					{
						e.printStackTrace();
					}
				} else
				{
					Log.d(getClass(), "updateCategory(): nothing saved: no update necessary");
				}
			}

		};

		boolean success;

		// In asynchronous mode at most one update thread runs at a time.
		if (doAsync)
		{
			if (updateCategoryOidsThread == null || !updateCategoryOidsThread.isAlive())
			{
				updateCategoryOidsThread = new Thread(updateRunnable);
				updateCategoryOidsThread.setPriority(Thread.MIN_PRIORITY);
				updateCategoryOidsThread.start();
				success = true;
			} else // Thread already running
			{
				success = false;
			}
		} else
		{
			// The inline run blocks the caller for all network requests and file writes.
			updateRunnable.run();
			success = true;
		}

		return success;
	}

	public ApiSettings getApiSettings()
	{
		return mApiSettings;
	}

	// setLanguageInRequest() sorgt dafür, dass in der jeweiligen request-URL
	// die richtige Sprache eingesetzt wird.

	private String setLanguageInRequest(String requestURL)
	{
		int indexOfLang;
		String lang = mApiSettings.getLanguage();
		String newRequestString;

		// With language en, /version becomes /version?lang=en and /search?q=a becomes
		// /search?q=a&lang=en; a URL already holding lang=de has the two characters after lang=
		// overwritten, giving lang=en.
		if (requestURL.indexOf('?') == -1)
		{
			// Language muss noch mit einem fragezeichen kommen!
			newRequestString = requestURL.concat("?lang=" + lang);
		} else
		{
			if (!requestURL.contains("lang="))
			{
				// Language muss mit
				// einem &-Symbol kommen, wenn es schon welche Variablen gibt
				newRequestString = requestURL.concat("&lang=" + lang);
			} else
			{
				indexOfLang = requestURL.indexOf("lang=");
				StringBuffer stringBuffer = new StringBuffer(requestURL);
				stringBuffer.replace(indexOfLang + 5, indexOfLang + 7, lang);
				newRequestString = stringBuffer.toString();
			}
		}
		Log.d(getClass(), "setLanguageinRequest(): " + newRequestString);
		return newRequestString;
	}

	/**
	 * Deletes the .gpx file and passes the matching .tour folder to FileUtils.deleteFolder inside
	 * the tracks directory; the name walk affects walk.gpx and walk.tour. Errors are only logged.
	 */
	public void removeFromMyTracks(String filename)
	{

		try
		{
			File myTracksDir = MyApplication.getTracksDirectory();
			if (myTracksDir.exists())
			{
				File file = new File(myTracksDir, filename.concat(".gpx"));
				Log.e(getClass(), "Filename: " + file.getAbsolutePath());
				file.delete();
				file = new File(myTracksDir, filename.concat(".tour"));
				FileUtils.deleteFolder(file);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public List<TourOrPoi> getFavorites() throws IOException
	{
		// The favourites list file has no language part and is read without filters.
		return getOidsElements("oids-merkzettel", null, null, null);
	}

	public List<TourOrPoi> getOids(String categoryName, String[] filterRegions, String[] filterSourceIds,
			String[] filterObjectIds) throws IOException
	{
		// The category list is named with the current language; the filters are handed on to
		// filterOids.
		return getOidsElements("oids-" + mApiSettings.getLanguage() + "-" + categoryName, filterRegions,
				filterSourceIds, filterObjectIds);
	}

	/**
	 * Streams the list file, private storage first and gzip asset second, into TourOrPoi objects
	 * through the custom adapter, keeping only the positions filterOids selected and flagging
	 * entries whose id is in the save-offline set. An I/O failure opening the asset reaches the
	 * caller.
	 */
	private List<TourOrPoi> getOidsElements(String filename, String[] filterRegions, String[] filterSourceIds,
			String[] filterObjectIds) throws IOException
	{
		List<TourOrPoi> elements = new ArrayList<TourOrPoi>();

		Log.d(getClass(), "getCategoryElements(): filename: " + filename);

		JsonReader jReader;
		try
		{
			jReader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		} catch (IOException e)
		{
			e.printStackTrace();
			jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
					"ApiCache/" + filename + APICACHE_FILE_EXTENSION)), "UTF-8")); // versuche die Datei in den Assets
																					// zu
																					// finden
		}

		Set<Integer> filteredTourPositions = filterOids(filename, filterRegions, filterSourceIds, filterObjectIds);

		// null means unfiltered; an empty set means nothing matched, so the file is not parsed and
		// an empty list is returned.
		if (filteredTourPositions == null || filteredTourPositions.size() != 0)
		{
			HashSet<String> offlineIds = getSaveOfflineSet();
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
			Gson gson = builder.create();

			int index = 0;
			jReader.beginArray();
			while (jReader.hasNext())
			{
				if (filteredTourPositions == null || filteredTourPositions.contains(index))
				{
					TourOrPoi tour = gson.fromJson(jReader, TourOrPoi.class);
					// The saved-offline flag is restored from the persisted id set, since the list
					// files themselves are read without it.
					if (offlineIds.contains(tour.getId()))
					{
						tour.setSavedOffline(true);
					}
					elements.add(tour);
				} else
				{
					// Unselected elements are skipped whole, but the index still advances so
					// positions stay aligned with filterOids.
					jReader.skipValue();
				}
				index++;
			}
			jReader.endArray();
			// Don't forget to close the stream!
			jReader.close();
		}
		return elements;
	}

}
