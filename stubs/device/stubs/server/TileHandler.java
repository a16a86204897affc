/*
 * Part of the stand-in web API server (see ApiServer): the map tile host, which the app writes out
 * in full and points at this server when the testing-server entry is set:
 * /tiles/s<N>/<layer path>/<z>/<x>/<y>.png. Each tile is a small PNG of one solid colour that
 * follows from the layer path, so that the tiles of different layers can be told apart. Paced, each
 * tile takes a short round trip.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileHandler implements HttpHandler
{
	private static final int TILE_SIZE = 16;
	private static final Pattern TILE = Pattern.compile("/tiles/s\\d+/([A-Za-z0-9_/]+)/(\\d{1,2})/(\\d+)/(\\d+)\\.png");

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] png = tile(exchange.getRequestURI().getPath());
			if (png == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			ApiServer.sendFile(exchange, "image/png", png, 1, 2);
		} finally
		{
			exchange.close();
		}
	}

	/** The tile's PNG, or null when the path names no tile of the zoom's grid. */
	static byte[] tile(String path) throws IOException
	{
		Matcher m = TILE.matcher(path);
		if (!m.matches())
		{
			return null;
		}
		int z = Integer.parseInt(m.group(2));
		long x = Long.parseLong(m.group(3));
		long y = Long.parseLong(m.group(4));
		if (z > 21 || x >= (1L << z) || y >= (1L << z))
		{
			return null;
		}
		float hue = (m.group(1).hashCode() & 0xffff) / 65536f;
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(hue, 0.6f, 0.9f);
		for (int i = 0; i < TILE_SIZE; i++)
		{
			for (int j = 0; j < TILE_SIZE; j++)
			{
				image.setRGB(i, j, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
