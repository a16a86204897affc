/*
 * Part of the stand-in web API server (see ApiServer): the region's news, which a feed:// menu
 * entry opens. /news/feed.xml is an RSS feed of the five objects changed last (title, date, short
 * text, picture, link); /news/<id>.html is the page an item links to. Unknown objects are 404.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsHandler extends AreaHandler
{
	private static final int ITEMS = 5;

	public NewsHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/news/";
		if (path.size() == 1 && path.get(0).equals("feed.xml"))
		{
			List<JsonObject> objects = new ArrayList<JsonObject>(mData.objects());
			Collections.sort(objects, new Comparator<JsonObject>()
			{
				public int compare(JsonObject a, JsonObject b)
				{
					return Long.compare(changed(b), changed(a));
				}
			});
			SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Neuigkeiten</title>\n");
			for (JsonObject o : objects.subList(0, Math.min(ITEMS, objects.size())))
			{
				String id = ServerData.string(o, "id");
				rss.append("<item><title>").append(xml(ServerData.string(o, "title"))).append("</title><link>").append(base).append(id)
						.append(".html</link><pubDate>").append(rfc822.format(new Date(changed(o)))).append("</pubDate><description>")
						.append(xml(ServerData.string(o, "shortText"))).append("</description>");
				String image = ServerData.string(o, "primaryImage.id");
				if (image != null)
				{
					rss.append("<enclosure url=\"http://").append(exchange.getRequestHeaders().getFirst("Host")).append("/img/")
							.append("200/0/fit/").append(image).append("\" type=\"image/png\"/>");
				}
				rss.append("</item>\n");
			}
			return send(exchange, "application/rss+xml; charset=UTF-8", rss.append("</channel></rss>\n").toString());
		}
		JsonObject object = path.size() == 1 && path.get(0).endsWith(".html") ? mData.object(path.get(0).replace(".html", "")) : null;
		if (object == null)
		{
			return false;
		}
		return send(exchange, "text/html; charset=UTF-8", "<html><body><h1>" + xml(ServerData.string(object, "title")) + "</h1><p>"
				+ xml(ServerData.string(object, "shortText")) + "</p><p><a href=\"feed.xml\">Neuigkeiten</a></p></body></html>");
	}

	private static long changed(JsonObject o)
	{
		return ServerData.parseDate(ServerData.string(o, "meta.date.lastModified"));
	}

	private static String xml(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean send(HttpExchange exchange, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
		return true;
	}
}
