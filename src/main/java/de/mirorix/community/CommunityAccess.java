package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;

/**
 * The community as the rest of the app uses it: the silent login at the start, the sync of the
 * own tours, comments and conditions into the favourites, and the deletion of an own condition.
 * It also keeps the login data that the user asked to keep.
 */
public class CommunityAccess {

	/**
	 * Hears the end of loadOwnContent, possibly on a background thread.
	 */
	public interface IContentLoadingListener {

		void onContentLoaded();

		void onLoadingFailed(int messageResId);
	}

	private static final String PREFERENCES = "community";
	private static final String KEY_USER = "user";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_KEEP_DATA = "keepData";

	/**
	 * The stored login data: the e-mail always, the password only when the user asked to keep it.
	 */
	public static LoginData loadLoginData(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return new LoginData(preferences.getString(KEY_USER, ""), preferences.getString(KEY_PASSWORD, ""),
				preferences.getBoolean(KEY_KEEP_DATA, false));
	}

	public static void saveLoginData(Context context, LoginData data) {
		boolean keep = data.getKeepData();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_USER, data.getUser())
				.putString(KEY_PASSWORD, keep ? data.getPassword() : "").putBoolean(KEY_KEEP_DATA, keep).commit();
	}

	/**
	 * Logs in with the kept login data, without a word to the user; does nothing when the user is
	 * logged in or kept no data.
	 */
	public static void login(Activity activity) {
		LoginData data = loadLoginData(activity);
		if (!UserData.userLoggedIn() && data.autoLogin()) {
			new CommunityRequestTask(activity, new CommunityApi(activity)).login(data.getUser(), data.getPassword());
		}
	}

	/**
	 * Loads the own tours, comments and conditions into the favourites; the listener hears once,
	 * when all three are stored or at the first failure.
	 */
	public static void loadOwnContent(Activity activity, final IContentLoadingListener listener) {
		ApiRequestTask.IMessageListener messageListener = new ApiRequestTask.IMessageListener() {
			private int mLoaded;
			private boolean mFailed;

			@Override
			public synchronized void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (mFailed) {
					return;
				}
				if (message == CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED) {
					if (++mLoaded == 3) {
						listener.onContentLoaded();
					}
				} else {
					mFailed = true;
					listener.onLoadingFailed(message.getResourceIdentifier());
				}
			}
		};
		CommunityApi api = new CommunityApi(activity);
		new CommunityRequestTask(activity, api, messageListener).loadOwnTours();
		new CommunityRequestTask(activity, api, messageListener).loadOwnComments();
		new CommunityRequestTask(activity, api, messageListener).loadOwnConditions();
	}

	/**
	 * Asks, then deletes the own condition. On success the screen closes and asks its caller to
	 * reload (FORCE_REFRESH); otherwise the message is shown.
	 */
	public static void deleteConditionWithDialog(final String conditionId, final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.Bedingung_loeschen)
				.setMessage(R.string.Soll_diese_Bedingung_wirklich_geloescht_werden_)
				.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCondition(conditionId, activity);
					}
				}).setNegativeButton(R.string.Nein, null).show();
	}

	private static void deleteCondition(String conditionId, final Activity activity) {
		CommunityRequestTask task = new CommunityRequestTask(activity, new CommunityApi(activity),
				new ApiRequestTask.IMessageListener() {
					@Override
					public void onMessageOccurred(ApiRequestTask.IMessage message) {
						if (message == CommunityMessage.CONDITION_DELETION_SUCCESS) {
							if (UserData.userDataLoaded()) {
								UserData.getUser().decreaseConditionCount();
							}
							Toast.makeText(activity, message.getResourceIdentifier(), Toast.LENGTH_LONG).show();
							activity.setResult(Activity.RESULT_OK,
									new Intent().putExtra(AppProperties.FORCE_REFRESH_KEY, true));
							activity.finish();
						} else {
							new AlertDialog.Builder(activity).setMessage(message.getResourceIdentifier())
									.setPositiveButton(R.string.ok, null).show();
						}
					}
				});
		task.enableProgressDialog(R.string.Wird_geloescht____);
		task.deleteCondition(conditionId);
	}
}
