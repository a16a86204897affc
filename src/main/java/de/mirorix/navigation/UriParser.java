/*
 * Static helpers that pull parts out of url strings: comma-separated id lists from the source_ids
 * or region_ids query parameters, the raw query and the query-free rest of a url, and the
 * bracketed toptip filter at the end of menu uris. Query parsing goes through Android's Uri class.
 */
package de.mirorix.navigation;

import android.net.Uri;

import de.mirorix.application.AppProperties;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UriParser {

	public static String[] parseSourceIds(String uri) {
		return parseQueryIdList(uri, "source_ids");
	}

	public static String[] parseRegionIds(String uri) {
		return parseQueryIdList(uri, "region_ids");
	}

	/**
	 * Returns "?" plus the still-encoded query, or null when the url has no "?".
	 */
	public static String getQuery(String uri) {
		if (uri.contains("?")) {
			Uri realUri = Uri.parse(uri);
			String query = realUri.getEncodedQuery();
			if (query != null) {
				return "?".concat(query);
			}
		}
		return null;
	}
	/**
	 * Removes the query and keeps the rest of the url.
	 */
	public static String dismissQuery(String uri) {
		String query = UriParser.getQuery(uri);
		if(query != null) {
			uri = uri.replace(query, "");
		}
		return uri;

	}

	private static String[] parseQueryIdList(String uri, String queryParameterName) {
		String[] idsArray = null;
		if (uri.contains("?")) {
			Uri realUri = Uri.parse(uri);
			Log.e(UriParser.class, "parsed Uri: " + realUri.toString());
			String ids = realUri.getQueryParameter(queryParameterName);
			if (ids != null) {
				Log.e(UriParser.class, ids);
				idsArray = ids.split(",");
				if (idsArray != null && idsArray.length > 0) {
					Log.e(UriParser.class, " " + idsArray.length);
				} else {
					idsArray = null;
				}
			}
		}
		return idsArray;
	}

	public static String extractToptipFilter(String menuUri) {
		try {
			// The uri is decoded first so percent-encoded brackets become literal before the
			// checks below.
			menuUri = URLDecoder.decode(menuUri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String filter = menuUri.replace("menu://toptips", "");
		filter = filter.replace(AppProperties.getApiSettings().getApiKey().concat("://categories/toptips"), "");
		filter = filter.replace(AppProperties.getApiSettings().getApiKey().concat("://categories/toptipps"), "");
		if (filter.length() > 0 && filter.contains("[") && filter.contains("]")) {
			filter = filter.substring(1, filter.length() - 1);
		} else {
			filter = null;
		}

		return filter;
	}
}
