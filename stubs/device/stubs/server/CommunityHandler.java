/*
 * Part of the stand-in web API server (see ApiServer): the community, /api/community/... . It keeps
 * users, passwords and login tokens, profiles, and the comments and current conditions that users
 * send, while the server runs. The users it starts with, and the choice trees of sports and
 * qualifications, are in the data folder under community/. Conditions become objects of the
 * server and comments join their object's comments, so both come back with the objects; a photo
 * sent with a profile or a comment is kept under its new image id for the image host. Sign-in
 * mail is not rebuilt: no mail goes out; an activation link or a password reset is recorded and
 * written to the server's output instead.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CommunityHandler extends AreaHandler
{
	/** Users by e-mail (lower case): email, password, active, userId, profile, activationHash. */
	private Map<String, JsonObject> mUsers;
	/** The e-mail of the user of each login token. */
	private final Map<String, String> mTokens = new HashMap<String, String>();
	/** Password resets asked for and not yet used: email, hash, requested. */
	private final List<JsonObject> mPasswordResets = new ArrayList<JsonObject>();
	private int mNextId = 7000;

	public CommunityHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected synchronized boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query)
			throws IOException
	{
		if (mUsers == null)
		{
			mUsers = new HashMap<String, JsonObject>();
			for (JsonElement u : mData.readJson("community/users.json").getAsJsonArray())
			{
				mUsers.put(ServerData.string(u.getAsJsonObject(), "email").toLowerCase(Locale.ROOT), u.getAsJsonObject());
			}
		}
		String method = exchange.getRequestMethod();
		JsonObject body = readBody(exchange);
		String area = path.get(0);
		String arg = path.size() > 1 ? path.get(1) : null;
		if (area.equals("login"))
		{
			return sendJson(exchange, login(body));
		} else if (area.equals("logout"))
		{
			return sendJson(exchange, status("OK"));
		} else if (area.equals("register"))
		{
			return sendJson(exchange, register(body));
		} else if (area.equals("activation"))
		{
			return sendJson(exchange, arg == null ? requestActivation(body) : activate(arg));
		} else if (area.equals("password") && "reset".equals(arg))
		{
			return sendJson(exchange, requestPasswordReset(body));
		} else if (area.equals("password") && arg != null)
		{
			return sendJson(exchange, resetPassword(arg, body));
		} else if (area.equals("sports") || area.equals("qualifications"))
		{
			return sendJson(exchange, mData.readJson("community/" + area + ".json"));
		} else if (area.equals("user") && path.size() >= 3)
		{
			JsonObject user = mTokens.containsKey(arg) ? mUsers.get(mTokens.get(arg)) : null;
			if (user == null)
			{
				return sendJson(exchange, status("INVALID_TOKEN"));
			}
			return sendJson(exchange, userCall(user, method, path.subList(2, path.size()), body));
		}
		return false;
	}

	/** The calls below /user/<token>/ for the user of the token; null for an unknown one. */
	private JsonObject userCall(JsonObject user, String method, List<String> path, JsonObject body) throws IOException
	{
		String area = path.get(0);
		String arg = path.size() > 1 ? path.get(1) : null;
		if (area.equals("profile") && "image".equals(arg) && method.equals("DELETE"))
		{
			user.getAsJsonObject("profile").remove("profileImage");
			return profile(user, true);
		} else if (area.equals("profile") && method.equals("GET"))
		{
			return profile(user, false);
		} else if (area.equals("profile"))
		{
			return updateProfile(user, body);
		} else if (area.equals("password"))
		{
			boolean matches = text(body, "oldPassword").equals(ServerData.string(user, "password"));
			if (matches && text(body, "password").length() > 0)
			{
				user.addProperty("password", text(body, "password"));
				return status("OK");
			}
			return status("FAILED");
		} else if (area.equals("condition") && arg == null)
		{
			return createCondition(user, body);
		} else if (area.equals("condition") || area.equals("tour"))
		{
			return deleteOwnObject(user, area, arg);
		} else if (area.equals("comment") && arg != null)
		{
			return createComment(user, arg, body);
		} else if (area.equals("tours") || area.equals("conditions"))
		{
			JsonArray ids = new JsonArray();
			for (JsonObject o : ownObjects(user, area.substring(0, area.length() - 1)))
			{
				ids.add(ServerData.string(o, "id"));
			}
			return ServerData.envelope("ids", ids);
		} else if (area.equals("comments"))
		{
			return ServerData.envelope("comment", ownComments(user));
		}
		return null;
	}

	private JsonObject login(JsonObject body)
	{
		JsonObject user = mUsers.get(text(body, "email").toLowerCase(Locale.ROOT));
		if (user == null || !text(body, "password").equals(ServerData.string(user, "password")))
		{
			return status("FAILED");
		}
		if (!user.get("active").getAsBoolean())
		{
			return status("NOT_ACTIVATED");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, ServerData.string(user, "email").toLowerCase(Locale.ROOT));
		JsonObject answer = status("OK");
		answer.addProperty("token", token);
		answer.addProperty("userId", ServerData.string(user, "userId"));
		return answer;
	}

	/** A new user, not active until the link of the activation "mail" is followed. */
	private JsonObject register(JsonObject body)
	{
		String email = text(body, "email").toLowerCase(Locale.ROOT);
		if (!email.matches("[^@\\s]+@[^@\\s]+") || text(body, "password").length() == 0 || mUsers.containsKey(email))
		{
			return status("FAILED");
		}
		JsonObject user = new JsonObject();
		user.addProperty("email", email);
		user.addProperty("password", text(body, "password"));
		user.addProperty("active", false);
		user.addProperty("userId", String.valueOf(++mNextId));
		JsonObject profile = new JsonObject();
		profile.addProperty("forename", text(body, "forename"));
		profile.addProperty("lastname", text(body, "lastname"));
		user.add("profile", profile);
		mUsers.put(email, user);
		return requestActivation(body);
	}

	private JsonObject requestActivation(JsonObject body)
	{
		JsonObject user = mUsers.get(text(body, "email").toLowerCase(Locale.ROOT));
		if (user == null || user.get("active").getAsBoolean())
		{
			return status("FAILED");
		}
		String hash = UUID.randomUUID().toString().replace("-", "");
		user.addProperty("activationHash", hash);
		record("activation link for " + ServerData.string(user, "email") + ": /api/community/activation/" + hash);
		return status("OK");
	}

	private JsonObject activate(String hash)
	{
		for (JsonObject user : mUsers.values())
		{
			if (hash.equals(ServerData.string(user, "activationHash")))
			{
				user.remove("activationHash");
				user.addProperty("active", true);
				return status("OK");
			}
		}
		return status("FAILED");
	}

	private JsonObject requestPasswordReset(JsonObject body)
	{
		String email = text(body, "email").toLowerCase(Locale.ROOT);
		if (!mUsers.containsKey(email))
		{
			return status("FAILED");
		}
		JsonObject reset = new JsonObject();
		reset.addProperty("email", email);
		reset.addProperty("hash", UUID.randomUUID().toString().replace("-", ""));
		reset.addProperty("requested", now());
		mPasswordResets.add(reset);
		record("password reset for " + email + ": /api/community/password/" + ServerData.string(reset, "hash"));
		return status("OK");
	}

	private JsonObject resetPassword(String hash, JsonObject body)
	{
		for (JsonObject reset : mPasswordResets)
		{
			if (hash.equals(ServerData.string(reset, "hash")) && text(body, "password").length() > 0)
			{
				mUsers.get(ServerData.string(reset, "email")).addProperty("password", text(body, "password"));
				mPasswordResets.remove(reset);
				return status("OK");
			}
		}
		return status("FAILED");
	}

	/** The profile as the app reads it (CommunityUser), with the counts of the user's content. */
	private JsonObject profile(JsonObject user, boolean withStatus) throws IOException
	{
		JsonObject profile = user.getAsJsonObject("profile").deepCopy();
		JsonObject author = new JsonObject();
		author.addProperty("name", name(user));
		author.addProperty("publishedConditionsCount", ownObjects(user, "condition").size());
		author.addProperty("publishedToursCount", ownObjects(user, "tour").size());
		author.addProperty("userCommentsCount", ownComments(user).size());
		JsonObject meta = new JsonObject();
		meta.add("authorFull", author);
		profile.add("meta", meta);
		if (withStatus)
		{
			profile.addProperty("status", "OK");
		}
		return profile;
	}

	private JsonObject updateProfile(JsonObject user, JsonObject body) throws IOException
	{
		JsonObject profile = user.getAsJsonObject("profile");
		for (String key : new String[] { "forename", "lastname", "aboutMe", "favouredSports", "outdoorQualifications" })
		{
			if (body.has(key))
			{
				profile.add(key, body.get(key));
			}
		}
		if (body.has("configuration"))
		{
			JsonObject configuration = profile.has("configuration") ? profile.getAsJsonObject("configuration")
					: new JsonObject();
			for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("configuration").entrySet())
			{
				configuration.add(entry.getKey(), entry.getValue());
			}
			profile.add("configuration", configuration);
		}
		if (body.has("deleteImage") && body.get("deleteImage").getAsBoolean())
		{
			profile.remove("profileImage");
		}
		if (text(body, "image").length() > 0)
		{
			profile.add("profileImage", keptImage(body));
		}
		return profile(user, true);
	}

	/** Keeps the request's photo (Base64 "image") under a new image id for the image host: the id's entry. */
	private JsonObject keptImage(JsonObject body)
	{
		String id = String.valueOf(++mNextId);
		mData.putImage(id, Base64.getDecoder().decode(text(body, "image")));
		return ServerData.idEntry(id);
	}

	/**
	 * A new object of the condition category by the user, at the place of the related object; the
	 * related object lists it among its conditions.
	 */
	private JsonObject createCondition(JsonObject user, JsonObject body) throws IOException
	{
		String relatedId = text(body, "relatedObjectId");
		JsonObject related = relatedId.length() > 0 ? mData.object(relatedId) : null;
		if (text(body, "title").length() == 0 || (relatedId.length() > 0 && related == null))
		{
			return status("FAILED");
		}
		JsonObject condition = new JsonObject();
		condition.addProperty("id", String.valueOf(++mNextId));
		condition.addProperty("frontendtype", "condition");
		condition.addProperty("title", text(body, "title"));
		// the root of the condition tree, with its icon
		JsonObject root = mData.readJson("ApiCache/conditiontree-de.json").getAsJsonObject().getAsJsonObject("category");
		JsonObject category = new JsonObject();
		for (String key : new String[] { "id", "name", "iconMapUrl" })
		{
			category.add(key, root.get(key));
		}
		condition.add("category", category);
		for (String key : new String[] { "altitude", "regions" })
		{
			if (related != null && related.has(key))
			{
				condition.add(key, related.get(key).deepCopy());
			}
		}
		if (related != null && related.has("geometry"))
		{
			// a point "lon,lat": where a tour starts
			String[] start = ServerData.string(related, "geometry").split(" ")[0].split(",");
			condition.addProperty("geometry", start[0] + "," + start[1]);
		}
		String day = text(body, "dayOfInspection").length() > 0 ? text(body, "dayOfInspection") : now();
		condition.addProperty("dayOfInspection", day);
		for (String key : new String[] { "weatherDescription", "riskDescription", "longText" })
		{
			condition.addProperty(key, text(body, key));
		}
		JsonObject labels = new JsonObject();
		labels.addProperty("top", false);
		condition.add("labels", labels);
		condition.add("meta", authorMeta(user));
		mData.putObject(condition);

		if (related != null)
		{
			related = related.deepCopy();
			JsonArray conditions = related.has("conditions") ? related.getAsJsonArray("conditions") : new JsonArray();
			JsonObject entry = ServerData.idEntry(ServerData.string(condition, "id"));
			entry.addProperty("title", text(body, "title"));
			entry.addProperty("categoryid", ServerData.string(category, "id"));
			entry.addProperty("type", "condition");
			entry.addProperty("dayOfInspection", day);
			entry.addProperty("iconName", "condition");
			conditions.add(entry);
			related.add("conditions", conditions);
			touch(related);
			mData.putObject(related);
		}
		JsonObject answer = status("OK");
		answer.addProperty("id", ServerData.string(condition, "id"));
		return answer;
	}

	/** Deletes the user's own condition or tour; a condition also leaves its related object. */
	private JsonObject deleteOwnObject(JsonObject user, String type, String id) throws IOException
	{
		JsonObject o = mData.object(id);
		if (o == null || !type.equals(ServerData.string(o, "frontendtype"))
				|| !ServerData.string(user, "userId").equals(ServerData.string(o, "meta.authorId")))
		{
			return status("FAILED");
		}
		mData.deleteObject(id);
		for (JsonObject other : mData.objects())
		{
			JsonArray conditions = other.has("conditions") ? removeById(other.getAsJsonArray("conditions").deepCopy(), id)
					: null;
			if (conditions != null)
			{
				JsonObject changed = other.deepCopy();
				changed.add("conditions", conditions);
				touch(changed);
				mData.putObject(changed);
			}
		}
		return status("OK");
	}

	/** The comment, with its photo, joins the comments of its object, whose community rating takes it in. */
	private JsonObject createComment(JsonObject user, String relatedId, JsonObject body) throws IOException
	{
		JsonObject related = mData.object(relatedId);
		int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
		if (related == null || (text(body, "title").length() == 0 && text(body, "text").length() == 0 && rating == 0))
		{
			return status("FAILED");
		}
		related = related.deepCopy();
		JsonObject comment = new JsonObject();
		comment.addProperty("id", "c" + (++mNextId));
		comment.addProperty("title", text(body, "title"));
		comment.addProperty("text", text(body, "text"));
		comment.addProperty("rating", rating);
		comment.addProperty("date", body.has("date") ? body.get("date").getAsLong() : System.currentTimeMillis());
		comment.addProperty("categoryId", ServerData.string(related, "category.id"));
		comment.addProperty("relatedObjectId", relatedId);
		comment.addProperty("workflowState", "published");
		comment.addProperty("authorId", ServerData.string(user, "userId"));
		comment.addProperty("author", name(user));
		if (text(body, "image").length() > 0)
		{
			JsonArray images = new JsonArray();
			images.add(keptImage(body));
			comment.add("images", images);
		}

		JsonObject comments = related.has("comments") ? related.getAsJsonObject("comments") : new JsonObject();
		JsonArray list = comments.has("comment") ? comments.getAsJsonArray("comment") : new JsonArray();
		list.add(comment);
		comments.add("comment", list);
		related.add("comments", comments);
		if (rating > 0)
		{
			JsonObject ratings = related.has("rating") ? related.getAsJsonObject("rating") : new JsonObject();
			int count = ratings.has("communityRatingCount") ? ratings.get("communityRatingCount").getAsInt() : 0;
			double average = ratings.has("communityRating") ? ratings.get("communityRating").getAsDouble() : 0;
			ratings.addProperty("communityRating", Math.round((average * count + rating) / (count + 1) * 10) / 10.0);
			ratings.addProperty("communityRatingCount", count + 1);
			related.add("rating", ratings);
		}
		touch(related);
		mData.putObject(related);
		return status("OK");
	}

	/** The user's objects of the type (tour, condition). */
	private List<JsonObject> ownObjects(JsonObject user, String type) throws IOException
	{
		List<JsonObject> own = new ArrayList<JsonObject>();
		for (JsonObject o : mData.objects())
		{
			if (type.equals(ServerData.string(o, "frontendtype"))
					&& ServerData.string(user, "userId").equals(ServerData.string(o, "meta.authorId")))
			{
				own.add(o);
			}
		}
		return own;
	}

	private JsonArray ownComments(JsonObject user) throws IOException
	{
		JsonArray own = new JsonArray();
		for (JsonObject o : mData.objects())
		{
			JsonElement list = o.has("comments") ? o.getAsJsonObject("comments").get("comment") : null;
			for (JsonElement c : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray())
			{
				if (ServerData.string(user, "userId").equals(ServerData.string(c.getAsJsonObject(), "authorId")))
				{
					own.add(c);
				}
			}
		}
		return own;
	}

	/** The list without the entry of the id, or null when it has none. */
	private static JsonArray removeById(JsonArray list, String id)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isJsonObject() && id.equals(ServerData.string(list.get(i).getAsJsonObject(), "id")))
			{
				list.remove(i);
				return list;
			}
		}
		return null;
	}

	private JsonObject authorMeta(JsonObject user)
	{
		JsonObject meta = new JsonObject();
		meta.addProperty("workflowState", "published");
		meta.addProperty("author", name(user));
		meta.addProperty("authorId", ServerData.string(user, "userId"));
		JsonObject author = new JsonObject();
		author.addProperty("name", name(user));
		meta.add("authorFull", author);
		JsonObject date = new JsonObject();
		date.addProperty("lastModified", now());
		meta.add("date", date);
		return meta;
	}

	/** Marks the object as changed now, so that the app's category updates fetch it again. */
	private static void touch(JsonObject o)
	{
		JsonObject meta = o.has("meta") ? o.getAsJsonObject("meta") : new JsonObject();
		JsonObject date = meta.has("date") ? meta.getAsJsonObject("date") : new JsonObject();
		date.addProperty("lastModified", now());
		meta.add("date", date);
		o.add("meta", meta);
	}

	private static String name(JsonObject user)
	{
		JsonObject profile = user.getAsJsonObject("profile");
		return (text(profile, "forename") + " " + text(profile, "lastname")).trim();
	}

	private static String now()
	{
		return new SimpleDateFormat(ServerData.DATE_FORMAT).format(new Date());
	}

	/** Instead of a mail: the server's output. */
	private static void record(String message)
	{
		System.out.println("Community (no mail sent): " + message);
	}

	private static String text(JsonObject o, String key)
	{
		String value = o == null ? null : ServerData.string(o, key);
		return value == null ? "" : value.trim();
	}

	private static JsonObject status(String status)
	{
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer;
	}

	private static JsonObject readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
		{
			bytes.write(buffer, 0, n);
		}
		String text = bytes.toString("UTF-8").trim();
		return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
	}
}
