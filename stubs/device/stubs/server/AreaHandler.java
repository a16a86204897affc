/*
 * Part of the stand-in web API server (see ApiServer): the common part of the handlers of each
 * area. It splits the path below the handler's context and the query, and sends JSON or text.
 * An unknown path or object is answered with 404 and an empty body, which the app reads as a
 * failed request.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AreaHandler implements HttpHandler
{
	protected final ServerData mData;

	protected AreaHandler(ServerData data)
	{
		mData = data;
	}

	/**
	 * Answers one request. path holds the decoded path segments below the context, e.g.
	 * ["4711", "category", "8010", "tours"] for /api/project/4711/category/8010/tours; an empty
	 * segment (as in "/oois/?...") is kept. Returns false for a path it doesn't know (404).
	 */
	protected abstract boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query)
			throws IOException;

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String context = exchange.getHttpContext().getPath();
			String rawPath = exchange.getRequestURI().getRawPath().substring(context.length());
			List<String> path = new ArrayList<String>();
			for (String segment : rawPath.split("/", -1))
			{
				path.add(decode(segment));
			}
			if (!answer(exchange, path, parseQuery(exchange.getRequestURI().getRawQuery())))
			{
				send(exchange, 404, null, null);
			}
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, null, null);
		} finally
		{
			exchange.close();
		}
	}

	protected static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				} else if (pair.length() > 0)
				{
					query.put(decode(pair), "");
				}
			}
		}
		return query;
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected static boolean sendJson(HttpExchange exchange, JsonElement json) throws IOException
	{
		if (json == null)
		{
			return false;
		}
		send(exchange, 200, "application/json; charset=UTF-8", json.toString());
		return true;
	}

	protected static boolean sendText(HttpExchange exchange, String text) throws IOException
	{
		if (text == null)
		{
			return false;
		}
		send(exchange, 200, "text/plain; charset=UTF-8", text);
		return true;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
