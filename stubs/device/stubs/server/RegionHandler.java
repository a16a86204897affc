/*
 * Part of the stand-in web API server (see ApiServer): regions, /api/region/... : the region
 * tree of a territory and the description of a region, computed from regiontree.json,
 * regions.json and the objects.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RegionHandler extends AreaHandler
{
	public RegionHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		if (path.size() != 1 || path.get(0).length() == 0)
		{
			return false;
		}
		if (path.get(0).equals("tree"))
		{
			return sendJson(exchange, territoryTree(query.get("territory")));
		}
		return sendJson(exchange, description(path.get(0)));
	}

	/**
	 * {"regions":[continent]}: the continent of regiontree.json that holds the territory (a
	 * country), with that country as its only child; an unknown territory gives an empty list.
	 */
	private JsonObject territoryTree(String territory) throws IOException
	{
		JsonArray result = new JsonArray();
		for (JsonElement c : mData.readJson("regiontree.json").getAsJsonArray())
		{
			JsonObject continent = c.getAsJsonObject();
			for (JsonElement country : continent.getAsJsonArray("region"))
			{
				if (country.getAsJsonObject().get("id").getAsString().equals(territory))
				{
					JsonObject tree = continent.deepCopy();
					JsonArray only = new JsonArray();
					only.add(country);
					tree.add("region", only);
					result.add(tree);
				}
			}
		}
		return ServerData.envelope("regions", result);
	}

	/**
	 * The description of regions.json with the region's best ten tours (by ranking) added as
	 * topTenTourIds [{"id"}].
	 */
	private JsonObject description(String regionId) throws IOException
	{
		for (JsonElement r : mData.readJson("regions.json").getAsJsonArray())
		{
			if (r.getAsJsonObject().get("id").getAsString().equals(regionId))
			{
				List<JsonObject> tours = new ArrayList<JsonObject>();
				for (JsonObject o : mData.objects())
				{
					if ("tour".equals(ServerData.string(o, "frontendtype"))
							&& ServerData.regionIds(o).contains(regionId))
					{
						tours.add(o);
					}
				}
				Collections.sort(tours, new Comparator<JsonObject>()
				{
					@Override
					public int compare(JsonObject a, JsonObject b)
					{
						return Double.compare(ranking(b), ranking(a));
					}
				});
				JsonArray ids = new JsonArray();
				for (JsonObject tour : tours.subList(0, Math.min(10, tours.size())))
				{
					ids.add(ServerData.idEntry(ServerData.string(tour, "id")));
				}
				JsonObject answer = r.getAsJsonObject().deepCopy();
				answer.add("topTenTourIds", ids);
				return answer;
			}
		}
		return null;
	}

	private static double ranking(JsonObject o)
	{
		String ranking = ServerData.string(o, "ranking");
		return ranking == null ? 0 : Double.parseDouble(ranking);
	}
}
