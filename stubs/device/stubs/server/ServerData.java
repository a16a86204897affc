/*
 * Part of the stand-in web API server (see ApiServer): its data folder. Files are read on every
 * request, so an edit shows at once. Objects (oois.json) are in the server's web form; the
 * category trees are the bundled sources in ApiCache/ (every file there that is no object list,
 * stamp or region tree).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerData
{
	/** The date form of the data: dayOfInspection, lastModified, weather dates. */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private final File mDir;
	private final Map<String, JsonObject> mChangedObjects = new LinkedHashMap<String, JsonObject>();
	private final Set<String> mDeletedObjects = new HashSet<String>();
	/** The photos that the app sent (the bytes of their files), by image id. */
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();

	public ServerData(File dir)
	{
		mDir = dir;
	}

	/** The file's text, or null when it is missing. */
	public String readText(String name) throws IOException
	{
		File file = new File(mDir, name);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** The file as JSON, or null when it is missing. */
	public JsonElement readJson(String name) throws IOException
	{
		String text = readText(name);
		return text == null ? null : JsonParser.parseString(text);
	}

	/** Every object of the server in its web form, with the changes made while it runs. */
	public synchronized List<JsonObject> objects() throws IOException
	{
		List<JsonObject> objects = new ArrayList<JsonObject>();
		Set<String> fileIds = new HashSet<String>();
		for (JsonElement e : readJson("oois.json").getAsJsonArray())
		{
			String id = string(e.getAsJsonObject(), "id");
			fileIds.add(id);
			if (!mDeletedObjects.contains(id))
			{
				objects.add(mChangedObjects.containsKey(id) ? mChangedObjects.get(id) : e.getAsJsonObject());
			}
		}
		for (Map.Entry<String, JsonObject> changed : mChangedObjects.entrySet())
		{
			if (!fileIds.contains(changed.getKey()))
			{
				objects.add(changed.getValue());
			}
		}
		return objects;
	}

	/**
	 * Adds or replaces an object while the server runs (the community's conditions and comments);
	 * oois.json stays as it is.
	 */
	public synchronized void putObject(JsonObject o)
	{
		String id = string(o, "id");
		mDeletedObjects.remove(id);
		mChangedObjects.put(id, o);
	}

	public synchronized void deleteObject(String id)
	{
		mChangedObjects.remove(id);
		mDeletedObjects.add(id);
	}

	/** Keeps a photo that the app sent under its image id while the server runs. */
	public synchronized void putImage(String id, byte[] file)
	{
		mImages.put(id, file);
	}

	/** The file of a photo that the app sent, or null for any other image id. */
	public synchronized byte[] image(String id)
	{
		return mImages.get(id);
	}

	public JsonObject object(String id) throws IOException
	{
		for (JsonObject o : objects())
		{
			if (id.equals(string(o, "id")))
			{
				return o;
			}
		}
		return null;
	}

	/**
	 * The ids of the given categories and of all categories below them, in any category tree.
	 */
	public Set<String> categoriesWithDescendants(String[] categoryIds) throws IOException
	{
		Set<String> result = new HashSet<String>();
		File[] files = new File(mDir, "ApiCache").listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			String name = file.getName();
			if (!name.startsWith("oids-") && !name.startsWith("lastmodified-") && !name.startsWith("regiontree-"))
			{
				JsonElement tree = readJson("ApiCache/" + name);
				for (String id : categoryIds)
				{
					collectSubtree(tree, id, false, result);
				}
			}
		}
		return result;
	}

	private static void collectSubtree(JsonElement e, String id, boolean inside, Set<String> out)
	{
		if (e.isJsonArray())
		{
			for (JsonElement child : e.getAsJsonArray())
			{
				collectSubtree(child, id, inside, out);
			}
		} else if (e.isJsonObject())
		{
			String ownId = string(e.getAsJsonObject(), "id");
			boolean in = inside || id.equals(ownId);
			if (in && ownId != null)
			{
				out.add(ownId);
			}
			for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet())
			{
				collectSubtree(field.getValue(), id, in, out);
			}
		}
	}

	/** The value at the dotted path ("meta.date.lastModified") as a string, or null. */
	public static String string(JsonObject o, String path)
	{
		JsonElement e = o;
		for (String key : path.split("\\."))
		{
			if (e == null || !e.isJsonObject())
			{
				return null;
			}
			e = e.getAsJsonObject().get(key);
		}
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	/** The ids under "regions.region" of a web object. */
	public static Set<String> regionIds(JsonObject o)
	{
		Set<String> ids = new HashSet<String>();
		JsonElement regions = o.has("regions") ? o.getAsJsonObject("regions").get("region") : null;
		if (regions != null && regions.isJsonArray())
		{
			for (JsonElement r : regions.getAsJsonArray())
			{
				ids.add(string(r.getAsJsonObject(), "id"));
			}
		}
		return ids;
	}

	/**
	 * Milliseconds of a date in DATE_FORMAT (also only its day part, "yyyy-MM-dd"), or of a plain
	 * number of milliseconds; -1 when it is neither.
	 */
	public static long parseDate(String value)
	{
		if (value == null)
		{
			return -1;
		}
		if (value.matches("\\d{9,}"))
		{
			return Long.parseLong(value);
		}
		try
		{
			if (value.length() <= 10)
			{
				return new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime();
			}
			return new SimpleDateFormat(DATE_FORMAT).parse(value).getTime();
		} catch (ParseException e)
		{
			return -1;
		}
	}

	/** A date that the server makes (weather), with its time zone, e.g. "2026-12-16T07:45:00+0000". */
	public static String formatDate(long millis)
	{
		return new SimpleDateFormat(DATE_FORMAT + "Z").format(new java.util.Date(millis));
	}

	public static JsonObject idEntry(String id)
	{
		JsonObject entry = new JsonObject();
		entry.addProperty("id", id);
		return entry;
	}

	public static JsonObject envelope(String name, JsonArray list)
	{
		JsonObject answer = new JsonObject();
		answer.add(name, list);
		return answer;
	}
}
