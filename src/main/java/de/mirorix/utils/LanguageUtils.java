package de.mirorix.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;

/** Puts standard texts into the app's language. */
public class LanguageUtils {

	private static final Map<String, Integer> DIRECTIONS = new HashMap<String, Integer>();

	static {
		DIRECTIONS.put("N", R.string.Nord);
		DIRECTIONS.put("NO", R.string.Nordost);
		DIRECTIONS.put("O", R.string.Ost);
		DIRECTIONS.put("SO", R.string.Suedost);
		DIRECTIONS.put("S", R.string.Sued);
		DIRECTIONS.put("SW", R.string.Suedwest);
		DIRECTIONS.put("W", R.string.West);
		DIRECTIONS.put("NW", R.string.Nordwest);
	}

	private final Context mContext;

	public LanguageUtils(Context context) {
		mContext = context;
	}

	/**
	 * The text of the string resource that the title names ("Touren in der Nähe" names
	 * Touren_in_der_Naehe), or the title itself when there is none.
	 */
	public String translate(String title) {
		if (title == null) {
			return null;
		}
		String name = title.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae")
				.replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss").replaceAll("[^A-Za-z0-9]", "_");
		int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
		return id != 0 ? mContext.getString(id) : title;
	}

	/**
	 * The wind direction of a compass code in English or German letters ("N", "NE", "SSW", "NO")
	 * as words, e.g. "Nordost" or "Süd-Südwest". An unknown code is returned as it is, null as "".
	 */
	public static String getGeographicDirection(String code) {
		if (code == null) {
			return "";
		}
		String normalized = code.trim().toUpperCase(Locale.US).replace('E', 'O');
		String direction = getDirection(normalized);
		if (direction == null && normalized.length() == 3) {
			String first = getDirection(normalized.substring(0, 1));
			String rest = getDirection(normalized.substring(1));
			if (first != null && rest != null) {
				direction = first + "-" + rest;
			}
		}
		return direction != null ? direction : code;
	}

	private static String getDirection(String normalizedCode) {
		Integer resId = DIRECTIONS.get(normalizedCode);
		return resId != null ? MyApplication.getStringValue(resId) : null;
	}
}
