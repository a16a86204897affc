/*
 * Static helpers for building web requests, with no shared state. They build a User-Agent string
 * from the app name, version, device, model, OS name and locale, split id lists into
 * comma-separated chunks of at most 40 ids, and add the API key and language as query parameters.
 */
package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WebUtils {
	/**
	 * Builds "name version (device-model; os; locale)", for example "App 1.2 (dev-model; Android
	 * 4.4 Kit Kat; de_DE)". The version comes from the package that contains OAApiV1, with
	 * "unknown version" used if that package cannot be found.
	 */
	public static String getUserAgentValue(Context ctx) {
		String ret;
		String appname = ctx.getString(R.string.app_name);
		String version;

		try {
			ComponentName comp = new ComponentName(ctx, OAApiV1.class);
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown version";
			e.printStackTrace();
		}

		String device = Build.DEVICE;
		if (device == null)
			device = "unknown device";

		String model = Build.MODEL;
		if (model == null)
			model = "unknown model";

		String osversion;
		// Only SDK levels 3 to 19 map to a name. Any other level, newer ones included, gives
		// "unknown OS".
		if (Build.VERSION.SDK_INT == 3)
			osversion = "Android 1.5 Cupcake";
		else if (Build.VERSION.SDK_INT == 4)
			osversion = "Android 1.6 Donut";
		else if (Build.VERSION.SDK_INT == 5)
			osversion = "Android 2.0 Eclair";
		else if (Build.VERSION.SDK_INT == 6)
			osversion = "Android 2.0.1 Eclair";
		else if (Build.VERSION.SDK_INT == 7)
			osversion = "Android 2.1 Eclair";
		else if (Build.VERSION.SDK_INT == 8)
			osversion = "Android 2.2 Froyo";
		else if (Build.VERSION.SDK_INT == 9)
			osversion = "Android 2.3.x Gingerbread";
		else if (Build.VERSION.SDK_INT == 10)
			osversion = "Android 2.3.x Gingerbread";
		else if (Build.VERSION.SDK_INT == 11)
			osversion = "Android 3.0.x Honeycomb";
		else if (Build.VERSION.SDK_INT == 12)
			osversion = "Android 3.1.x Honeycomb";
		else if (Build.VERSION.SDK_INT == 13)
			osversion = "Android 3.2 Honeycomb";
		else if (Build.VERSION.SDK_INT == 14)
			osversion = "Android 4.0.x Ice Cream Sandwich";
		else if (Build.VERSION.SDK_INT == 15)
			osversion = "Android 4.0.x Ice Cream Sandwich";
		else if (Build.VERSION.SDK_INT == 16)
			osversion = "Android 4.1 Jelly Bean";
		else if (Build.VERSION.SDK_INT == 17)
			osversion = "Android 4.2 Jelly Bean";
		else if (Build.VERSION.SDK_INT == 18)
			osversion = "Android 4.3 Jelly Bean";
		else if (Build.VERSION.SDK_INT == 19)
			osversion = "Android 4.4 Kit Kat";
		else
			osversion = "unknown OS";

		String locale = ctx.getResources().getConfiguration().locale.toString();

		ret = appname + " " + version + " (" + device + "-" + model + "; " + osversion + "; " + locale + ")";
		// Only lowercase ä, ü and ö are replaced. Uppercase umlauts and other non-ASCII characters
		// stay as they are.
		return ret.replace("ä", "ae").replace("ü", "ue").replace("ö", "oe");
	}

	/**
	 * Chunks up the id array into multiple calls with max.40 ids per call
	 */
	public static String[] requestifyIdArray(String[] idArray) {
		List<String> idList = Arrays.asList(idArray);
		return requestifyIdCollection(idList);
	}

	/**
	 * Chunks up the id collection into multiple calls with max.40 ids per call
	 */
	public static String[] requestifyIdCollection(Collection<String> idCollection) {
		// The array size is the ceiling of size/40: 85 ids give 3 entries, 80 give 2, and 0 give
		// an empty array.
		String[] listArray = new String[(idCollection.size() % 40 == 0 ? idCollection
				.size() / 40 : idCollection.size() / 40 + 1)];
		Iterator<String> iterator = idCollection.iterator();
		int count = 0, listId = 0;
		StringBuilder sBuilder = new StringBuilder();
		while (iterator.hasNext()) {
			count++;
			sBuilder.append(iterator.next());
			// Every 40th id closes a chunk without a trailing comma. Any other id is followed by a
			// comma.
			if (count % 40 == 0) {
				listArray[listId] = sBuilder.toString();
				listId++;
				sBuilder = new StringBuilder();
			} else {
				sBuilder.append(",");
			}
		}
		// The last partial chunk ends in a comma, which substring strips. For 85 ids the chunks
		// hold 40, 40 and 5 ids, and "a,b,c,d,e," becomes "a,b,c,d,e".
		if (count % 40 != 0 && sBuilder.length() > 0) {
			listArray[listId] = sBuilder.substring(0, sBuilder.length()-1);
		}
		return listArray;		
	}

	/**
	 * Appends the API key and the current language to the current Request
	 * @param builder
	 */
	public static void appendLangAndKey(Context context, Uri.Builder builder) {
		// The key and language come from the shared ApiSettings, and the context argument is not
		// used. Uri.Builder encodes both values when it appends them.
		ApiSettings apiSettings = AppProperties.getApiSettings();
		builder.appendQueryParameter("key", apiSettings.getApiKey());
		builder.appendQueryParameter("lang", apiSettings.getLanguage());
	}
}
