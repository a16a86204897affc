/*
 * Wraps the community endpoints in one reusable background request task: each public method
 * installs a response callback and then starts one request built from CommunityApi constants or
 * factory methods on mApi. On the background side, doInBackground loads the JSON through mApi, or
 * returns a no-network status object when the device is offline. Each callback maps the response's
 * "status" string to a CommunityMessage through getByStatus, updates local state (UserData, cached
 * detail data, favorites categories) only for the matching success message, and then calls
 * notifyListener. The callback must be set before run, because the request may answer at any time
 * after it starts.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import de.mirorix.api.ApiRequest;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.api.ApiStatusFactory;
import de.mirorix.api.CategoryUpdateService;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.Action;
import de.mirorix.objects.Comments;
import de.mirorix.objects.IdList;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CommunityRequestTask extends ApiRequestTask<JSONObject> {

	/**
	 * Replaced by attach and set to null by detach; doInBackground dereferences it, so a request
	 * must start and load while the task is attached.
	 */
	private CommunityApi mApi;

	/**
	 * Starts without a message listener; callbacks still update UserData and storage, but
	 * notifyListener has no listener to reach until attach supplies one.
	 */
	public CommunityRequestTask(Activity activity, CommunityApi api) {
		this(activity, api, null);
	}

	public CommunityRequestTask(Activity activity, CommunityApi api,
			IMessageListener listener) {
		super(activity, listener);
		mApi = api;
	}

	/**
	 * Rebinds both the base task's activity and listener and this task's api together, so all
	 * three always refer to the same owner.
	 */
	public void attach(Activity activity, CommunityApi api,
			IMessageListener listener) {
		super.attach(activity, listener);
		mApi = api;
	}

	public void detach() {
		super.detach();
		mApi = null;
	}

	/**
	 * UserData gets the user only when the status maps to LOGIN_SUCCEEDED; the listener is
	 * notified for every outcome, including failures.
	 */
	public void login(final String email, final String password) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								1,
								response.optString("status"),
								CommunityMessage.LOGIN_FAILED);
				if (message == CommunityMessage.LOGIN_SUCCEEDED) {
					UserData.setUser(response);
				}
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(CommunityApi.LOGIN_REQUEST,
				EntityFactory.createLoginOptions(email, password)));
	}

	/**
	 * Clears the local user and the synchronized favorites before the post is sent, so they are
	 * gone even if the logout request fails; the null response listener means nothing here reacts
	 * to the server's reply.
	 */
	public void logout() {
		setResponseListener(null);
		UserData.clearUser();
		FavoritesAccess.IFavoritesManager favManager = FavoritesAccess
				.getManager(getContext());
		favManager.clearSynchronizedContent();
		run(ApiRequest.createPost(CommunityApi.LOGOUT_REQUEST,
				EntityFactory.createLogoutOptions()));
	}

	/**
	 * Replaces the stored user details with the profile response without checking its status, then
	 * notifies with a null message.
	 */
	public void loadUserData() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				UserData.setUserDetails(response);
				notifyListener(null);
			}
		});
		run(ApiRequest.createGet(mApi.createProfileRequest()));
	}

	/**
	 * Gson maps the whole response JSON onto a Property tree, which UserData keeps as the favoured
	 * sports; there is no status check before storing.
	 */
	public void loadFavouredSportsTree() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				Gson gson = new Gson();
				Property sports = gson.fromJson(response.toString(),
						Property.class);
				UserData.setFavouredSports(sports);
				notifyListener(null);
			}
		});
		run(ApiRequest.createGet(mApi.createFavouredSportsRequest()));
	}

	/**
	 * Same flow as loadFavouredSportsTree, but the parsed Property is stored as the outdoor
	 * qualifications.
	 */
	public void loadOutdoorQualificationsTree() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				Gson gson = new Gson();
				Property qualifications = gson.fromJson(response.toString(),
						Property.class);
				UserData.setOutdoorQualifications(qualifications);
				notifyListener(null);
			}
		});
		run(ApiRequest.createGet(mApi.createOutdoorQualificationsRequest()));
	}

	/**
	 * getByStatus receives 3 here; the integer differs per request kind (resetPassword and
	 * changePassword both pass 6, the three profile updates pass 7, the three own-content loads
	 * pass 11).
	 */
	public void requestNewPassword(final String email, final String apiKey) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								3,
								response.optString("status"),
								CommunityMessage.RESET_FAILED);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(CommunityApi.RESET_PASSWORD_REQUEST,
				EntityFactory.createResetPasswordOptions(email, apiKey)));
	}

	/**
	 * Posts the new password data to a request built from the given hash, unlike changePassword,
	 * which uses the token request.
	 */
	public void resetPassword(final String hash, final Bundle passwordData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								6,
								response.optString("status"),
								CommunityMessage.CHANGE_PASSWORD_FAILED);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(
				mApi.createChangePasswordHashRequest(hash),
				EntityFactory.createNewPasswordOptions(passwordData)));
	}

	/**
	 * The raw registration JSON is posted unchanged; only the listener sees the outcome, and no
	 * local state is touched.
	 */
	public void register(final JSONObject registerData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								4,
								response.optString("status"),
								CommunityMessage.REGISTER_SUCCEEDED);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(CommunityApi.REGISTER_REQUEST,
				registerData));
	}

	public void requestConfirmation(final JSONObject emailData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								5,
								response.optString("status"),
								CommunityMessage.ACTIVATION_SUCCEEDED);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(CommunityApi.ACTIVATION_REQUEST,
				emailData));
	}

	public void changePassword(final Bundle passwordData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								6,
								response.optString("status"),
								CommunityMessage.CHANGE_PASSWORD_FAILED);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(mApi.createChangePasswordTokenRequest(),
				EntityFactory.createChangePasswordOptions(passwordData)));
	}

	/**
	 * Writes through the profile PUT; the response holds the updated profile, so on
	 * UPDATE_PROFILE_SUCCESS it replaces the stored details.
	 */
	public void subscribeNewsletter(final boolean subscribe) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								7,
								response.optString("status"),
								CommunityMessage.UPDATE_PROFILE_SUCCESS);
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(response);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPut(mApi.createProfileRequest(),
				EntityFactory.createSubscribeNewsletterOptions(subscribe)));
	}

	/**
	 * Same callback as subscribeNewsletter and deleteProfileImage: the stored details are replaced
	 * only on UPDATE_PROFILE_SUCCESS.
	 */
	public void updateProfile(final EditProfile profile) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								7,
								response.optString("status"),
								CommunityMessage.UPDATE_PROFILE_SUCCESS);
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(response);
				notifyListener(message);
			}
		});
		run(ApiRequest.createPut(mApi.createProfileRequest(),
				EntityFactory.createUpdateProfileOptions(profile)));
	}

	public void deleteProfileImage() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								7,
								response.optString("status"),
								CommunityMessage.UPDATE_PROFILE_SUCCESS);
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(response);
				notifyListener(message);
			}
		});
		run(ApiRequest.createDelete(mApi.createDeleteProfileImageRequest()));
	}

	/**
	 * On success, the stored detailed data of the related tour or POI is dropped on the callback
	 * thread before notifying; conditions with no related object skip that step.
	 */
	public void sendCondition(final Condition condition) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								8,
								response.optString("status"),
								CommunityMessage.CONDITION_FAILED);
				if (message.equals(CommunityMessage.CONDITION_SUCCESS)
						&& condition.hasRelatedObject()) {
					OAApiV1
							.instance(MyApplication.getAppContext())
							.removeDetailedGsonFromInternalStorage(
									condition.getRelatedObjectId());
				}
				notifyListener(message);
			}
		});
		run(ApiRequest.createPut(
				mApi.createConditionCreateWithTokenRequest(),
				EntityFactory.createNewConditionOptions(condition)));
	}

	/**
	 * On CONDITION_DELETION_SUCCESS, removeCondition runs off the callback thread and the listener
	 * is notified only after it completes, so the listener never sees success while the local copy
	 * is still there; any other outcome is reported at once.
	 */
	public void deleteCondition(final String conditionId) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								9,
								response.optString("status"),
								CommunityMessage.CONDITION_DELETION_FAILED);
				if (message == CommunityMessage.CONDITION_DELETION_SUCCESS) {
					Action.executeAsynchronous(new Runnable() {
						public void run() {
							OAApiV1.instance(
									MyApplication.getAppContext())
									.removeCondition(conditionId);
						}
					}, new Action.IActionListener() {
						public void onActionCompleted() {
							notifyListener(message);
						}
					});
				} else
					notifyListener(message);
			}
		});
		run(ApiRequest.createDelete(mApi
				.createConditionDeleteWithTokenRequest(conditionId)));
	}

	/**
	 * Mirrors deleteCondition: the tour's stored detailed data is removed asynchronously, and the
	 * success message waits for that removal.
	 */
	public void deleteTour(final String tourId) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								12,
								response.optString("status"),
								CommunityMessage.TOUR_DELETION_FAILED);
				if (message == CommunityMessage.TOUR_DELETION_SUCCESS) {
					Action.executeAsynchronous(new Runnable() {
						public void run() {
							OAApiV1.instance(
									MyApplication.getAppContext())
									.removeDetailedGsonFromInternalStorage(tourId);
						}
					}, new Action.IActionListener() {
						public void onActionCompleted() {
							notifyListener(message);
						}
					});
				} else
					notifyListener(message);
			}
		});
		run(ApiRequest.createDelete(mApi
				.createTourEditWithTokenRequest(tourId)));
	}

	/**
	 * The request URL is always built from comment.getRelatedObjectId(), while the cache removal
	 * and category refresh only run on COMMENT_SUCCESS.
	 */
	public void sendComment(final Comment comment) {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								10,
								response.optString("status"),
								CommunityMessage.COMMENT_FAILED);
				if (message.equals(CommunityMessage.COMMENT_SUCCESS)) {
					if (comment.hasRelatedObject()) {
						OAApiV1
								.instance(MyApplication.getAppContext())
								.removeDetailedGsonFromInternalStorage(
										comment.getRelatedObjectId());
					}
					// The service gets a one-element id array with TreeType.TOUR, an empty string
					// and null, so only this comment's category is reloaded.
					if (comment.hasCategory()) {
						// refresh the commented category
						Intent intent = CategoryUpdateService
								.generateIntent(
										MyApplication.getAppContext(), 
										new String[] { comment.getCategoryId() }, 
										TreeType.TOUR,
										"",
										null);
						MyApplication.getAppContext().startService(intent);
					}
				}
				notifyListener(message);
			}
		});
		run(ApiRequest.createPut(mApi
				.createCommentCreateWithUserAndTokenRequest(comment.getRelatedObjectId()),
				EntityFactory.createNewCommentOptions(comment)));
	}

	/**
	 * Only LOAD_OWN_CONTENT_SUCCEEDED goes on to the asynchronous branch; any other status is
	 * passed straight to the listener.
	 */
	public void loadOwnTours() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(final JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								11,
								response.optString("status"),
								CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
				if (!message
						.equals(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED))
					notifyListener(message);
				else {
					Action.executeAsynchronous(new Runnable() {
						public void run() {
							// Gson parses the id list off the callback thread; a null parse result
							// reports LOAD_OWN_CONTENT_FAILED and leaves the stored category
							// untouched.
							final IdList tourIdList = response != null ? new Gson()
									.fromJson(response.toString(), IdList.class)
									: null;
							if (tourIdList == null)
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_FAILED);
							else {
								final Set<TourOrPoi> favourites = new HashSet<TourOrPoi>();
								// Each id's detailed tour or POI is fetched from the web inside
								// this background runnable; a null id list leaves the set empty.
								if (tourIdList.getIds() != null) {
									favourites
											.addAll(OAApiV1
													.instance(
															MyApplication
																	.getAppContext())
													.receiveDetailedTourOrPoisFromWeb(
															tourIdList
																	.getIdList()));
								}
								OAApiV2 api = OAApiV2
										.instance(MyApplication
												.getAppContext());
								// Deleting the category before storing makes the stored MYTOURS
								// content match the server exactly; with no ids, the category ends
								// up stored empty.
								api
										.deleteFavoritesCategory(FavoriteCategory.MYTOURS
												.getFilename());
								api
										.storeFavorites(
												FavoriteCategory.MYTOURS
														.getFilename(),
												favourites);
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
							}
						}
					});
				}
			}
		});
		run(ApiRequest.createGet(mApi.createToursRequest()));
	}

	/**
	 * Differs from loadOwnTours in that the response already holds the comment objects, so they
	 * are stored without extra web fetches.
	 */
	public void loadOwnComments() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(final JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								11,
								response.optString("status"),
								CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
				if (!message
						.equals(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED))
					notifyListener(message);
				else {
					Action.executeAsynchronous(new Runnable() {
						public void run() {
							final Comments commentList = response != null ? new Gson()
									.fromJson(response.toString(),
											Comments.class)
									: null;
							if (commentList == null)
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_FAILED);
							else {
								final Set<TourOrPoi> comments = new HashSet<TourOrPoi>();
								if (commentList.getComments() != null) {
									comments.addAll(commentList.getComments());
								}
								OAApiV2 api = OAApiV2
										.instance(MyApplication
												.getAppContext());
								api
										.deleteFavoritesCategory(FavoriteCategory.MYCOMMENTS
												.getFilename());
								api
										.storeFavorites(
												FavoriteCategory.MYCOMMENTS
														.getFilename(),
												comments);
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
							}
						}
					});
				}
			}
		});
		run(ApiRequest.createGet(mApi.createCommentsRequest()));
	}

	/**
	 * Same sequence as loadOwnTours, but the fetched details replace the MYCONDITIONS category.
	 */
	public void loadOwnConditions() {
		setResponseListener(new IResponseListener<JSONObject>() {
			public void onResponseReceived(final JSONObject response) {
				final CommunityMessage message = CommunityMessage
						.getByStatus(
								11,
								response.optString("status"),
								CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
				if (!message
						.equals(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED))
					notifyListener(message);
				else {
					Action.executeAsynchronous(new Runnable() {
						public void run() {
							final IdList idList = response != null ? new Gson()
									.fromJson(response.toString(),
											IdList.class) : null;
							if (idList == null)
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_FAILED);
							else {
								final Set<TourOrPoi> conditions = new HashSet<TourOrPoi>();
								if (idList.getIds() != null) {
									conditions
											.addAll(OAApiV1
													.instance(
															MyApplication
																	.getAppContext())
													.receiveDetailedTourOrPoisFromWeb(
															idList
																	.getIdList()));
								}
								OAApiV2 api = OAApiV2
										.instance(MyApplication
												.getAppContext());
								api
										.deleteFavoritesCategory(FavoriteCategory.MYCONDITIONS
												.getFilename());
								api
										.storeFavorites(
												FavoriteCategory.MYCONDITIONS
														.getFilename(),
												conditions);
								notifyListener(CommunityMessage.LOAD_OWN_CONTENT_SUCCEEDED);
							}
						}
					});
				}
			}
		});
		run(ApiRequest.createGet(mApi.createConditionsRequest()));
	}

	/**
	 * Only params[0] is loaded, and any further requests are ignored; when offline, the factory's
	 * status object goes through the same callback path as a server reply.
	 */
	@Override
	protected JSONObject doInBackground(ApiRequest... params) {
		return NetworkUtils.isNetworkAvailable() ? mApi.loadJson(params[0])
				: ApiStatusFactory.createNoNetworkStatus();
	}
}
