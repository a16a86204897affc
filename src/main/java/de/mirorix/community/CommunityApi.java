/*
 * Builds the request addresses of the community calls and runs one call, turning its reply into
 * JSON. Each address is the API host's address plus "community/". Calls for the logged-in user add
 * "user/", the token from UserData and a slash before their own path. loadJson runs the ApiRequest
 * through the application's shared HTTP client and always hands back a JSONObject, so callers read
 * its "status" and need no null check.
 */
package de.mirorix.community;

import android.app.Activity;

import de.mirorix.api.ApiRequest;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses of the community calls on the API host, and the call itself. Calls for the
 * logged-in user carry the token of the login in the path.
 */
public class CommunityApi {

	/**
	 * These constants are built once, when the class initialises, so they keep the host address of
	 * that moment; the create methods below read the host and the token anew on each call.
	 */
	public static final String LOGIN_REQUEST = getCommunityUrl() + "login";
	public static final String LOGOUT_REQUEST = getCommunityUrl() + "logout";
	public static final String RESET_PASSWORD_REQUEST = getCommunityUrl() + "password/reset";
	public static final String REGISTER_REQUEST = getCommunityUrl() + "register";
	public static final String ACTIVATION_REQUEST = getCommunityUrl() + "activation";

	public CommunityApi(Activity activity) {
	}

	private static String getCommunityUrl() {
		return MyApplication.getApiHostUrl() + "community/";
	}

	/**
	 * Only meaningful while a user is logged in; the token is read on each call, so the address
	 * follows the current login.
	 */
	private static String getUserUrl() {
		return getCommunityUrl() + "user/" + UserData.getToken() + "/";
	}

	public String createProfileRequest() {
		return getUserUrl() + "profile";
	}

	public String createFavouredSportsRequest() {
		return getCommunityUrl() + "sports";
	}

	public String createOutdoorQualificationsRequest() {
		return getCommunityUrl() + "qualifications";
	}

	/**
	 * The hash is appended to the path unchanged, and this address does not carry the token.
	 */
	public String createChangePasswordHashRequest(String hash) {
		return getCommunityUrl() + "password/" + hash;
	}

	public String createChangePasswordTokenRequest() {
		return getUserUrl() + "password";
	}

	public String createDeleteProfileImageRequest() {
		return getUserUrl() + "profile/image";
	}

	public String createConditionCreateWithTokenRequest() {
		return getUserUrl() + "condition";
	}

	public String createConditionDeleteWithTokenRequest(String conditionId) {
		return getUserUrl() + "condition/" + conditionId;
	}

	public String createTourEditWithTokenRequest(String tourId) {
		return getUserUrl() + "tour/" + tourId;
	}

	public String createCommentCreateWithUserAndTokenRequest(String relatedObjectId) {
		return getUserUrl() + "comment/" + relatedObjectId;
	}

	public String createToursRequest() {
		return getUserUrl() + "tours";
	}

	public String createCommentsRequest() {
		return getUserUrl() + "comments";
	}

	public String createConditionsRequest() {
		return getUserUrl() + "conditions";
	}

	/**
	 * The reply as JSON. A failed call or a reply that is no JSON object gives
	 * {"status":"FAILED"}, never null.
	 */
	public JSONObject loadJson(ApiRequest request) {
		try {
			HttpResponse response = MyApplication.getHttpClient().execute(request.createHttpRequest());
			HttpEntity entity = response.getEntity();
			// A reply without an entity counts as an empty body, which then fails the "{" test
			// below. Trimming keeps leading whitespace from hiding an object.
			String body = entity != null ? EntityUtils.toString(entity, "UTF-8").trim() : "";
			// Only the body's first character is tested; the HTTP status code is not, so an error
			// status with a JSON object body is still parsed and returned. An array, an HTML page
			// or an empty body is logged with the status line instead.
			if (body.startsWith("{")) {
				return new JSONObject(body);
			}
			Log.e(getClass(), request.getUrl() + " answered " + response.getStatusLine());
		} catch (IOException e) {
			Log.e(getClass(), request.getUrl() + " failed: " + e);
		} catch (JSONException e) {
			// A body that starts with "{" but does not parse lands here.
			Log.e(getClass(), request.getUrl() + " answered no JSON: " + e.getMessage());
		}
		// Every failure path ends here with {"status":"FAILED"}, which
		// CommunityMessage.getByStatus turns into the FAILED message of the caller's group.
		JSONObject status = new JSONObject();
		try {
			status.put("status", CommunityMessage.STATUS_FAILED);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
}
