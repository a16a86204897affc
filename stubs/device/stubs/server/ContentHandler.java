/*
 * Part of the stand-in web API server (see ApiServer): the content of a project,
 * /api/project/<projectId>/... : category object lists, top tips, objects, search, weather,
 * version and category trees (/categorytree/<tree type>), each computed from the data folder and
 * the request.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContentHandler extends AreaHandler
{
	public ContentHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		if (path.size() < 2)
		{
			return false;
		}
		String area = path.get(1);
		String arg = path.size() > 2 ? path.get(2) : null;
		if (area.equals("category") && path.size() == 4 && path.get(3).endsWith("s"))
		{
			String type = path.get(3).substring(0, path.get(3).length() - 1);
			return sendJson(exchange, categoryList(arg.split(","), type, query));
		} else if (area.equals("toptipps"))
		{
			return sendJson(exchange, topTips());
		} else if (area.equals("oois") && path.size() == 3)
		{
			return sendJson(exchange, objects(arg));
		} else if (area.equals("search"))
		{
			return sendJson(exchange, search(query.get("q"), arg));
		} else if (area.equals("weather") && arg != null)
		{
			return sendJson(exchange, weather(arg));
		} else if (area.equals("version"))
		{
			return sendJson(exchange, mData.readJson("version.json"));
		} else if (area.equals("categorytree") && arg != null && arg.matches("[a-z]+"))
		{
			// the tree of a TreeType (lower case name) as it is bundled, <type>tree-<lang>; the data
			// is German, which also stands in for other languages
			String lang = query.containsKey("lang") ? query.get("lang").replaceAll("[^a-z]", "") : "de";
			JsonElement tree = mData.readJson("ApiCache/" + arg + "tree-" + lang + ".json");
			return sendJson(exchange, tree != null ? tree : mData.readJson("ApiCache/" + arg + "tree-de.json"));
		}
		return false;
	}

	/**
	 * HUT lists are requested as "poi", so a poi list also holds huts.
	 */
	private static boolean isOfType(JsonObject o, String type)
	{
		String frontendtype = ServerData.string(o, "frontendtype");
		return type.equals(frontendtype) || (type.equals("poi") && "hut".equals(frontendtype));
	}

	/**
	 * {"data":[{"id"}]}: the objects of the type in the categories or below them, changed after
	 * lastModifiedAfter (ms) and inspected on or after dayOfInspection, when given.
	 */
	private JsonObject categoryList(String[] categoryIds, String type, Map<String, String> query) throws IOException
	{
		Set<String> categories = mData.categoriesWithDescendants(categoryIds);
		long modifiedAfter = ServerData.parseDate(query.get("lastModifiedAfter"));
		long inspectedFrom = ServerData.parseDate(query.get("dayOfInspection"));
		JsonArray ids = new JsonArray();
		for (JsonObject o : mData.objects())
		{
			if (isOfType(o, type) && categories.contains(ServerData.string(o, "category.id"))
					&& (modifiedAfter < 0
							|| ServerData.parseDate(ServerData.string(o, "meta.date.lastModified")) > modifiedAfter)
					&& (inspectedFrom < 0
							|| ServerData.parseDate(ServerData.string(o, "dayOfInspection")) >= inspectedFrom))
			{
				ids.add(ServerData.idEntry(ServerData.string(o, "id")));
			}
		}
		return ServerData.envelope("data", ids);
	}

	/**
	 * {"tag":[{"id","name","data":[{"id"}]}]}: each tag of toptipps.json holds the objects marked
	 * top (labels.top) of its frontendtype.
	 */
	private JsonObject topTips() throws IOException
	{
		JsonArray tags = new JsonArray();
		for (JsonElement t : mData.readJson("toptipps.json").getAsJsonArray())
		{
			JsonObject tagDefinition = t.getAsJsonObject();
			JsonArray ids = new JsonArray();
			for (JsonObject o : mData.objects())
			{
				if ("true".equals(ServerData.string(o, "labels.top"))
						&& isOfType(o, ServerData.string(tagDefinition, "frontendtype")))
				{
					ids.add(ServerData.idEntry(ServerData.string(o, "id")));
				}
			}
			JsonObject tag = new JsonObject();
			tag.addProperty("id", ServerData.string(tagDefinition, "id"));
			tag.addProperty("name", ServerData.string(tagDefinition, "name"));
			tag.add("data", ids);
			tags.add(tag);
		}
		return ServerData.envelope("tag", tags);
	}

	/**
	 * {"data":[objects]} in the order of the ids; unknown ids are left out, no ids give an empty
	 * list.
	 */
	private JsonObject objects(String ids) throws IOException
	{
		JsonArray list = new JsonArray();
		for (String id : ids.split(","))
		{
			JsonObject o = id.length() == 0 ? null : mData.object(id.trim());
			if (o != null)
			{
				list.add(o);
			}
		}
		return ServerData.envelope("data", list);
	}

	/**
	 * {"data":[{"id"}]}: the objects whose title or texts hold the query (ignoring case), within
	 * the category when one is given.
	 */
	private JsonObject search(String q, String categoryId) throws IOException
	{
		if (q == null)
		{
			return null;
		}
		String needle = q.trim().toLowerCase(Locale.GERMANY);
		Set<String> categories = categoryId == null ? null : mData.categoriesWithDescendants(categoryId.split(","));
		JsonArray ids = new JsonArray();
		for (JsonObject o : mData.objects())
		{
			String text = ServerData.string(o, "title") + " " + ServerData.string(o, "shortText") + " "
					+ ServerData.string(o, "longText");
			if (text.toLowerCase(Locale.GERMANY).contains(needle)
					&& (categories == null || categories.contains(ServerData.string(o, "category.id"))))
			{
				ids.add(ServerData.idEntry(ServerData.string(o, "id")));
			}
		}
		return ServerData.envelope("data", ids);
	}

	/**
	 * The forecast of an object, generated now: one day a day of weather.json's pattern from today
	 * on, with three periods a day; temperatures fall by 1 degree per 150 m of the object's
	 * altitude.
	 */
	private JsonObject weather(String objectId) throws IOException
	{
		JsonObject o = mData.object(objectId);
		if (o == null)
		{
			return null;
		}
		String altitude = ServerData.string(o, "altitude");
		int cooling = altitude == null ? 0 : (int) (Double.parseDouble(altitude) / 150);

		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		JsonArray days = new JsonArray();
		for (JsonElement p : mData.readJson("weather.json").getAsJsonArray())
		{
			JsonObject pattern = p.getAsJsonObject();
			int high = pattern.get("high").getAsInt() - cooling;
			int low = pattern.get("low").getAsInt() - cooling;
			JsonObject d = describe(pattern, day.getTimeInMillis());
			JsonObject temperature = new JsonObject();
			temperature.addProperty("high", high);
			temperature.addProperty("low", low);
			d.add("temperature", temperature);
			JsonArray periods = new JsonArray();
			int[] hours = { 6, 12, 18 };
			int[] temperatures = { low, high, (high + low) / 2 };
			for (int i = 0; i < hours.length; i++)
			{
				JsonObject period = describe(pattern, day.getTimeInMillis() + hours[i] * 3600000L);
				period.addProperty("temperature", temperatures[i]);
				periods.add(period);
			}
			d.add("periods", periods);
			days.add(d);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		JsonObject forecast = new JsonObject();
		forecast.addProperty("forecast_generated", ServerData.formatDate(System.currentTimeMillis()));
		forecast.add("days", days);
		JsonObject response = new JsonObject();
		response.addProperty("status", "ok");
		JsonObject weather = new JsonObject();
		weather.add("response", response);
		weather.add("forecast", forecast);
		return weather;
	}

	private static JsonObject describe(JsonObject pattern, long time)
	{
		JsonObject d = new JsonObject();
		for (String key : new String[] { "code", "label", "text", "snowFallTotal", "precipitation", "snowLine",
				"windDirection", "windSpeed" })
		{
			if (pattern.has(key))
			{
				d.add(key, pattern.get(key));
			}
		}
		d.addProperty("date", ServerData.formatDate(time));
		return d;
	}
}
