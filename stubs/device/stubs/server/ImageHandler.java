/*
 * Part of the stand-in web API server (see ApiServer): the image host, which the app asks for every
 * image when the testing-server entry is set: /img/<width>/<height>/<crop|fit>/<id>. A photo that
 * the app sent (kept by CommunityHandler under its image id) comes at the asked size; any other
 * image, such as the sample data's, has no art: it is a plain placeholder of 4:3, one solid colour
 * that follows from the id, so that two images can be told apart. crop fills width × height, fit
 * keeps the whole image within it; a height of 0 keeps the image's aspect ratio. Each image is a
 * PNG; paced, it takes a short round trip, as a map tile.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageHandler extends AreaHandler
{
	public ImageHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		if (path.size() != 4 || !path.get(0).matches("[1-9]\\d{0,3}") || !path.get(1).matches("\\d{1,4}")
				|| !path.get(2).matches("crop|fit") || path.get(3).isEmpty())
		{
			return false;
		}
		byte[] photo = mData.image(path.get(3));
		BufferedImage image = photo != null ? ImageIO.read(new ByteArrayInputStream(photo)) : placeholder(path.get(3));
		if (image == null)
		{
			return false;
		}
		int width = Integer.parseInt(path.get(0));
		int height = Integer.parseInt(path.get(1));
		boolean fill = path.get(2).equals("crop") && height > 0;
		double scale = height == 0 ? (double) width / image.getWidth()
				: fill ? Math.max((double) width / image.getWidth(), (double) height / image.getHeight())
						: Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage sized = fill ? new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sized.createGraphics();
		// centred: crop cuts what stands out on either side
		g.drawImage(image, (sized.getWidth() - scaledWidth) / 2, (sized.getHeight() - scaledHeight) / 2, scaledWidth,
				scaledHeight, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sized, "png", png);
		ApiServer.sendFile(exchange, "image/png", png.toByteArray(), 1, 2);
		return true;
	}

	/** A 4:3 image of one solid colour; the id's hash, spread over the hues, chooses it. */
	private static BufferedImage placeholder(String id)
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB(((id.hashCode() * 0x9E3779B9) >>> 8) / (float) (1 << 24), 0.45f, 0.95f)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}
}
