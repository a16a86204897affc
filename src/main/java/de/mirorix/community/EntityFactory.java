/*
 * Builds the JSON bodies that the community calls send. Each create method fills a new JSONObject
 * through put, which catches JSONException, so a failing entry is only left out instead of
 * stopping the body. The profile and comment bodies embed an image file, read from disk and
 * encoded as Base64 without line breaks.
 */
package de.mirorix.community;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON bodies of the community calls.
 */
public class EntityFactory {

	/** Bundle keys of the password calls. */
	public static final String PASSWORD_KEY = "password";
	/**
	 * Bundle key read by createChangePasswordOptions. The JSON key in the body is written as its
	 * own literal.
	 */
	public static final String OLD_PASSWORD_KEY = "oldPassword";

	public static JSONObject createLoginOptions(String email, String password) {
		JSONObject options = new JSONObject();
		put(options, "email", email);
		put(options, "password", password);
		return options;
	}

	public static JSONObject createLogoutOptions() {
		// An empty body: the logout call carries nothing beyond its address.
		return new JSONObject();
	}

	public static JSONObject createResetPasswordOptions(String email, String apiKey) {
		JSONObject options = new JSONObject();
		put(options, "email", email);
		put(options, "key", apiKey);
		return options;
	}

	public static JSONObject createNewPasswordOptions(Bundle passwordData) {
		JSONObject options = new JSONObject();
		put(options, "password", passwordData.getString(PASSWORD_KEY));
		return options;
	}

	public static JSONObject createChangePasswordOptions(Bundle passwordData) {
		// Starts from the new-password body and adds the old password, giving
		// {"password":..,"oldPassword":..}.
		JSONObject options = createNewPasswordOptions(passwordData);
		put(options, "oldPassword", passwordData.getString(OLD_PASSWORD_KEY));
		return options;
	}

	public static JSONObject createSubscribeNewsletterOptions(boolean subscribe) {
		JSONObject configuration = new JSONObject();
		// The flag sits one level down: {"configuration":{"oaNewsletterCommon":true}}.
		put(configuration, "oaNewsletterCommon", subscribe);
		JSONObject options = new JSONObject();
		put(options, "configuration", configuration);
		return options;
	}

	/**
	 * Names, about me, the ids of activities and qualifications, and a new image (its bytes in
	 * Base64) or the request to delete the image.
	 */
	public static JSONObject createUpdateProfileOptions(EditProfile profile) {
		JSONObject options = new JSONObject();
		put(options, "forename", profile.getForename());
		put(options, "lastname", profile.getLastname());
		put(options, "aboutMe", profile.getAboutMe());
		put(options, "favouredSports", new JSONArray(profile.getActivityIds()));
		put(options, "outdoorQualifications", new JSONArray(profile.getQualificationIds()));
		if (profile.hasImagePath()) {
			put(options, "image", readBase64(Uri.parse(profile.getImagePath()).getPath()));
		}
		// deleteImage is always sent, true or false, next to any new image.
		put(options, "deleteImage", profile.imageDeletionRequested());
		return options;
	}

	public static JSONObject createNewConditionOptions(Condition condition) {
		JSONObject options = new JSONObject();
		put(options, "title", condition.getTitle());
		put(options, "longText", condition.getText());
		put(options, "weatherDescription", condition.getWeatherDescription());
		put(options, "riskDescription", condition.getRiskDescription());
		// Formatted in the device's time zone with no offset, e.g. 14:05:09 on some day gives
		// "yyyy-MM-ddT14:05:09" with that date. Locale.GERMANY fixes the digits and calendar, not
		// the zone.
		put(options, "dayOfInspection", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
				.format(new Date(condition.getDayOfInspection())));
		// A null id removes the key, so a condition that stands on its own sends no
		// relatedObjectId.
		put(options, "relatedObjectId", condition.getRelatedObjectId());
		return options;
	}

	/** Title, text, rating, date, category, related object and a photo (its bytes in Base64). */
	public static JSONObject createNewCommentOptions(Comment comment) {
		JSONObject options = new JSONObject();
		put(options, "title", comment.getTitle());
		put(options, "text", comment.getText());
		put(options, "rating", comment.getRating());
		put(options, "date", comment.getDate());
		put(options, "categoryId", comment.getCategoryId());
		put(options, "relatedObjectId", comment.getRelatedObjectId());
		if (comment.getImagePath() != null) {
			put(options, "image", readBase64(comment.getImagePath()));
		}
		return options;
	}

	private static String readBase64(String path) {
		File file = new File(path);
		// The whole file is read into memory. The array is sized by the file's length at this
		// moment, cast to int.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int read = 0;
			// A single read may return fewer bytes than asked for, so the loop continues until the
			// array is full. An early end of stream stops it, and only the bytes actually read are
			// encoded.
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			// NO_WRAP keeps the Base64 text on one line, without the newlines that the default
			// flags would insert.
			return Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
		} catch (IOException e) {
			Log.e(EntityFactory.class, "image not readable: " + path);
			// Returning null makes put drop the "image" key.
			return null;
		} finally {
			// The stream is closed whether reading succeeded or failed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
