/*
 * Holds a fixed HTTP verb, url and optional JSON body, and turns them into an Apache HttpClient
 * request on demand. The constructor is private, so instances come only from the four static
 * factories. GET and DELETE get a null body; POST and PUT carry whatever body the caller passes,
 * which may also be null.
 */
package de.mirorix.api;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * One request of the web api: method, url and, for POST and PUT, a JSON body.
 */
public class ApiRequest {
	public enum Method {
		GET, POST, PUT, DELETE
	}

	private final Method mMethod;
	private final String mUrl;
	private final JSONObject mBody;

	private ApiRequest(Method method, String url, JSONObject body) {
		mMethod = method;
		mUrl = url;
		mBody = body;
	}

	public static ApiRequest createGet(String url) {
		return new ApiRequest(Method.GET, url, null);
	}

	public static ApiRequest createPost(String url, JSONObject body) {
		return new ApiRequest(Method.POST, url, body);
	}

	public static ApiRequest createPut(String url, JSONObject body) {
		return new ApiRequest(Method.PUT, url, body);
	}

	public static ApiRequest createDelete(String url) {
		return new ApiRequest(Method.DELETE, url, null);
	}

	public Method getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public JSONObject getBody() {
		return mBody;
	}

	/**
	 * The request for the http client, with the body as UTF-8 JSON.
	 */
	public HttpUriRequest createHttpRequest() throws UnsupportedEncodingException {
		// DELETE and GET return straight from the switch, so only POST and PUT reach the body
		// step.
		HttpEntityEnclosingRequestBase request;
		switch (mMethod) {
		case POST:
			request = new HttpPost(mUrl);
			break;
		case PUT:
			request = new HttpPut(mUrl);
			break;
		case DELETE:
			return new HttpDelete(mUrl);
		default:
			return new HttpGet(mUrl);
		}
		// A null body leaves the POST or PUT without an entity rather than sending an empty JSON
		// object.
		if (mBody != null) {
			StringEntity entity = new StringEntity(mBody.toString(), "UTF-8");
			// Replaces the text/plain content type that the charset constructor sets.
			entity.setContentType("application/json");
			request.setEntity(entity);
		}
		return request;
	}
}
