package de.mirorix.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status answers made on the device where the server can't give one.
 */
public class ApiStatusFactory {
	public static final String STATUS_NO_NETWORK = "NO_NETWORK";

	/**
	 * {"status":"NO_NETWORK"}
	 */
	public static JSONObject createNoNetworkStatus() {
		JSONObject status = new JSONObject();
		try {
			status.put("status", STATUS_NO_NETWORK);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
}
