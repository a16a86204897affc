package de.mirorix.community;

import com.google.gson.Gson;

import de.mirorix.bundles.NamedItem;

import org.json.JSONObject;

/**
 * The logged-in community user of this run: the token of the login, the profile and the choice
 * trees of sports and qualifications that the profile names by id.
 */
public class UserData {

	private static String sToken;
	private static String sUserId;
	private static CommunityUser sUser;
	private static Property sFavouredSports;
	private static Property sOutdoorQualifications;

	/**
	 * Keeps the token of the login reply {"status":"OK","token":"..","userId":".."}.
	 */
	public static synchronized void setUser(JSONObject login) {
		sToken = login.optString("token");
		sUserId = login.optString("userId");
		sUser = null;
	}

	public static synchronized void clearUser() {
		sToken = null;
		sUser = null;
	}

	public static synchronized boolean userLoggedIn() {
		return sToken != null && sToken.length() > 0;
	}

	public static synchronized String getToken() {
		return sToken;
	}

	public static synchronized String getUserId() {
		return sUserId;
	}

	/**
	 * Reads the profile reply as CommunityUser and hands it the choice trees loaded so far.
	 */
	public static synchronized void setUserDetails(JSONObject details) {
		sUser = new Gson().fromJson(details.toString(), CommunityUser.class);
		sUser.setAvailableSports(sFavouredSports);
		sUser.setAvailableQualifications(sOutdoorQualifications);
	}

	public static synchronized boolean userDataLoaded() {
		return sUser != null;
	}

	public static synchronized CommunityUser getUser() {
		return sUser;
	}

	public static synchronized void setFavouredSports(Property sports) {
		sFavouredSports = sports;
		if (sUser != null) {
			sUser.setAvailableSports(sports);
		}
	}

	public static synchronized void setOutdoorQualifications(Property qualifications) {
		sOutdoorQualifications = qualifications;
		if (sUser != null) {
			sUser.setAvailableQualifications(qualifications);
		}
	}

	/**
	 * The sports to choose from: the root of the tree, empty while it is not loaded.
	 */
	public static synchronized NamedItem getFavouredSports() {
		return sFavouredSports != null ? sFavouredSports.toNamedItem() : new NamedItem(0, "");
	}

	public static synchronized NamedItem getQualifications() {
		return sOutdoorQualifications != null ? sOutdoorQualifications.toNamedItem() : new NamedItem(0, "");
	}
}
