/*
 * Part of the stand-in web API server (see ApiServer): the app-settings host, whose addresses the
 * app writes out in full: /settings/regionsblacklist.txt and
 * /dynamic/menu/<bundleId>/android/<menuId>/<lang>, from regionsblacklist.txt and
 * dynamicmenus/<menuId>.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MobileAppsHandler extends AreaHandler
{
	public MobileAppsHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		String context = exchange.getHttpContext().getPath();
		if (context.equals("/settings/") && path.size() == 1 && path.get(0).equals("regionsblacklist.txt"))
		{
			String blacklist = mData.readText("regionsblacklist.txt");
			return sendText(exchange, blacklist == null ? null : blacklist.trim());
		}
		// menu/<bundleId>/android/<menuId>/<lang>
		if (context.equals("/dynamic/") && path.size() == 5 && path.get(0).equals("menu")
				&& path.get(2).equals("android") && path.get(3).matches("[A-Za-z0-9_-]+"))
		{
			return sendJson(exchange, mData.readJson("dynamicmenus/" + path.get(3) + ".json"));
		}
		return false;
	}
}
