/*
 * Part of the stand-in web API server (see ApiServer): the audio and video guide files,
 * /api/media/<kind>/<file name>, for every file that an object's "audio" or "video" field names.
 * The file is made on request: a minute and a half of silence as MPEG audio frames, sent in parts
 * over some seconds when the server is paced.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MediaHandler extends AreaHandler
{
	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding, mono: 417 bytes a frame. */
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0 };
	private static final int FRAME_LENGTH = 144 * 128000 / 44100;
	/** 1152 samples a frame: about 38 frames a second. */
	private static final int SECONDS = 90;

	public MediaHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		if (path.size() != 2 || !isNamedByAnObject(path.get(1)))
		{
			return false;
		}
		// paced: in 16 parts over about three seconds
		ApiServer.sendFile(exchange, "audio/mpeg", silence(SECONDS), 16, 200);
		return true;
	}

	private boolean isNamedByAnObject(String filename) throws IOException
	{
		for (JsonObject o : mData.objects())
		{
			if (filename.equals(ServerData.string(o, "audio")) || filename.equals(ServerData.string(o, "video")))
			{
				return true;
			}
		}
		return false;
	}

	/** Frames whose side information is all zero: they hold no sound. */
	static byte[] silence(int seconds)
	{
		int frames = seconds * 44100 / 1152;
		byte[] audio = new byte[frames * FRAME_LENGTH];
		for (int i = 0; i < frames; i++)
		{
			System.arraycopy(FRAME_HEADER, 0, audio, i * FRAME_LENGTH, FRAME_HEADER.length);
		}
		return audio;
	}
}
