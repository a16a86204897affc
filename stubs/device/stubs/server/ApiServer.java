/*
 * Stand-in for the web API server that the app talks to and that cannot be had here: a small
 * local server (JDK com.sun.net.httpserver) on 127.0.0.1 that computes every answer from its own
 * data folder (stubs/server-data) and the request. The app reaches it through the
 * "config://TestingServer/127.0.0.1:<port>/<user>/<pw>" entry of R.array.navigationItems.
 * One handler per area; a new area adds its handler in start().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer
{
	public static final int DEFAULT_PORT = 8765;

	/**
	 * Paced: the media files and map tiles take their time, as over a device's network (the phone
	 * turns it on; tests keep the server fast).
	 */
	public static volatile boolean sPaced;
	/** When the last part of a paced file was sent (System.currentTimeMillis()). */
	public static volatile long sLastPart;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;

	private ApiServer(HttpServer server, ExecutorService executor)
	{
		mServer = server;
		mExecutor = executor;
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port (see getPort()).
	 */
	public static ApiServer start(File dataDir, int port) throws IOException
	{
		ServerData data = new ServerData(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// content of the project: object lists, top tips, objects, search, weather, version, trees
		server.createContext("/api/project/", new ContentHandler(data));
		// region tree and region descriptions
		server.createContext("/api/region/", new RegionHandler(data));
		// community: users, profiles, comments and current conditions
		server.createContext("/api/community/", new CommunityHandler(data));
		// the hosts that the app writes out in full: region blacklist and dynamic menus
		MobileAppsHandler mobileApps = new MobileAppsHandler(data);
		server.createContext("/settings/", mobileApps);
		server.createContext("/dynamic/", mobileApps);
		// map tiles, one solid colour per layer
		server.createContext("/tiles/", new TileHandler());
		// the image host: the photos that the app sent, and a solid placeholder for every other image
		server.createContext("/img/", new ImageHandler(data));
		// the audio and video guide files
		server.createContext("/api/media/", new MediaHandler(data));
		// the routing engines and crossings
		RoutingHandler routing = new RoutingHandler(data);
		server.createContext("/routingengine/", routing);
		server.createContext("/r/", routing);
		// the details menu's PDFs
		server.createContext("/itextpdf2/", new PdfHandler(data));
		// the region's news feed and the pages its items link to
		server.createContext("/news/", new NewsHandler(data));
		ExecutorService executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return new ApiServer(server, executor);
	}

	/** Sends a file in that many parts; paced, with a pause of pauseMs before each. */
	static void sendFile(HttpExchange exchange, String type, byte[] body, int parts, long pauseMs) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		for (int i = 0; i < parts; i++)
		{
			if (sPaced)
			{
				try
				{
					Thread.sleep(pauseMs);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				sLastPart = System.currentTimeMillis();
			}
			out.write(body, i * body.length / parts, (i + 1) * body.length / parts - i * body.length / parts);
			out.flush();
		}
		out.close();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/**
	 * Runs the server alone: [data folder [port]], defaults stubs/server-data and 8765.
	 */
	public static void main(String[] args) throws IOException
	{
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/server-data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		ApiServer server = start(dataDir, port);
		System.out.println("API server on http://127.0.0.1:" + server.getPort() + "/ serving " + dataDir);
	}
}
