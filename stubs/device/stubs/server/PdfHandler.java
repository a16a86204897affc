/*
 * Part of the stand-in web API server (see ApiServer): the PDF host,
 * /itextpdf2/<project>/<layout>/<lang>/<id>.pdf, which the details menu opens. It answers a
 * one-page PDF of the object in data (title, layout name, short text); the compact layout leaves
 * the short text out. Unknown objects are 404.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfHandler extends AreaHandler
{
	public PdfHandler(ServerData data)
	{
		super(data);
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		if (path.size() != 4 || !path.get(3).endsWith(".pdf"))
		{
			return false;
		}
		String layout = path.get(1);
		JsonObject object = mData.object(path.get(3).substring(0, path.get(3).length() - 4));
		if (object == null)
		{
			return false;
		}
		List<String> lines = new ArrayList<String>();
		lines.add(ServerData.string(object, "title"));
		lines.add("Layout: " + layout);
		String shortText = ServerData.string(object, "shortText");
		if (shortText != null && !layout.equals("compact"))
		{
			for (String chunk : shortText.replaceAll("<[^>]*>", "").split("(?<=\\G.{70})"))
			{
				lines.add(chunk);
			}
		}
		byte[] pdf = pdf(lines);
		exchange.getResponseHeaders().set("Content-Type", "application/pdf");
		exchange.sendResponseHeaders(200, pdf.length);
		OutputStream out = exchange.getResponseBody();
		out.write(pdf);
		out.close();
		return true;
	}

	/** A one-page PDF with the lines in Helvetica, Latin-1 encoded. */
	private static byte[] pdf(List<String> lines) throws IOException
	{
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td 18 TL\n");
		for (String line : lines)
		{
			text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
		}
		text.append("ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + text.toString().getBytes("ISO-8859-1").length + " >>\nstream\n" + text + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = out.size();
			out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int xref = out.size();
		StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
		{
			tail.append(String.format("%010d 00000 n \n", offset));
		}
		tail.append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(tail.toString().getBytes("ISO-8859-1"));
		return out.toByteArray();
	}
}
