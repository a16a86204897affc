/*
 * Fetches the JSON for an id over HTTP GET and passes the whole body to the base provider as a
 * Reader. createUrl picks the endpoint from the id: a tree type's identifier followed by the
 * current language selects that tree's URL, and any other id selects the object URL. openReader
 * sends the request with Accept and User-Agent headers, reads the body fully as UTF-8, and then
 * shuts down the client's connection manager.
 */
package de.mirorix.api;

import android.content.Context;

import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.TreeType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The web api. An id "<tree identifier><lang>" asks for that category tree (the top tips from
 * /toptipps), any other id for the objects with those ids. Every failure throws IOException, so
 * the caller falls back on what it has stored.
 */
public class WebJsonProvider extends AbstractDataProvider {
	/**
	 * Returned by getTag.
	 */
	public static final String TAG = "WebProvider";

	public WebJsonProvider(Context context) {
		super(context);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected Reader openReader(String id) throws IOException {
		// The client comes from MyApplication, and its connection manager is shut down in the
		// finally block after every request, whether the request succeeded or threw.
		DefaultHttpClient client = MyApplication.getHttpClient();
		HttpGet get = new HttpGet(createUrl(id));
		get.addHeader("Accept", "application/json");
		get.addHeader("User-Agent", WebUtils.getUserAgentValue(mContext));
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A status such as 304 or 404, or a response without an entity, becomes an
			// IOException, so callers see one kind of failure for network errors and bad answers.
			if (status < 200 || status >= 300 || entity == null)
				throw new IOException("request for " + id + " answered " + status);
			// The body is read completely into a String before the finally block runs, so the
			// returned reader does not depend on the connection.
			return new StringReader(EntityUtils.toString(entity, "UTF-8"));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private String createUrl(String id) {
		ApiSettings settings = AppProperties.getApiSettings();
		// The key and the language from ApiSettings are shared by all three URL forms.
		String query = "key=" + settings.getApiKey() + "&lang=" + settings.getLanguage();
		String base = MyApplication.getProjectHostUrl() + settings.getProjectId();
		for (TreeType type : TreeType.values()) {
			// The language must match too: for an identifier "X" and language "de", the id "Xde"
			// selects the tree, while "Xen" falls through to the object URL.
			if (id.equals(type.getIdentifier() + settings.getLanguage())) {
				if (type == TreeType.TOPTIP)
					return base + "/toptipps?display=verbose&" + query;
				// Locale.US keeps the lower-casing independent of the device locale, which could
				// otherwise turn an "I" into a dotless i.
				return base + "/categorytree/" + type.name().toLowerCase(Locale.US) + "?" + query;
			}
		}
		// The id is placed into the path as given.
		return base + "/oois/" + id + "?display=verbose&categoryHandling=fallback&" + query;
	}
}
