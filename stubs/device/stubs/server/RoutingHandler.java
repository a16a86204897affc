/*
 * Part of the stand-in web API server (see ApiServer): the routing host, which the app writes out
 * in full and points at this server when the testing-server entry is set. It routes over its own
 * small path network of the sample region (routing.json: nodes, ways as straight segments between
 * nodes, public-transport lines with their timetable), from the request's form parameters:
 *   /routingengine/getroute, /r/osrm  route by network and cost function (osrm: any path, and a
 *                                      straight line where the network has none)
 *   /routingengine/ski                lifts and pistes
 *   /routingengine/mixed              on foot or by bike to a stop, by bus or train, on to the end
 *   /routingengine/crossings          the points of a geometry where paths branch off
 * The start and end link to the nearest node in a straight line.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoutingHandler extends AreaHandler
{
	/** Meters of climb that cost as much time as a kilometre on the flat. */
	private static final double CLIMB_PER_KM = 100;

	public RoutingHandler(ServerData data)
	{
		super(data);
	}

	/** A node of the network, or one of the request's points. */
	private static class Node
	{
		final String id;
		final double lon;
		final double lat;
		final double alt;
		final String name;
		final List<Edge> edges = new ArrayList<Edge>();

		Node(String id, double lon, double lat, double alt, String name)
		{
			this.id = id;
			this.lon = lon;
			this.lat = lat;
			this.alt = alt;
			this.name = name;
		}
	}

	/** A straight piece of way, or a public-transport ride between two stops. */
	private static class Edge
	{
		final Node to;
		final String way;
		final String nets;
		final String mode;
		final JsonObject line;
		final int fromStop;
		final int toStop;

		Edge(Node to, String way, String nets, String mode, JsonObject line, int fromStop, int toStop)
		{
			this.to = to;
			this.way = way;
			this.nets = nets;
			this.mode = mode;
			this.line = line;
			this.fromStop = fromStop;
			this.toStop = toStop;
		}
	}

	/** A label of the search: the cost so far and the edge it came by. */
	private static class Label implements Comparable<Label>
	{
		final Node node;
		final double cost;
		final Label previous;
		final Edge edge;

		Label(Node node, double cost, Label previous, Edge edge)
		{
			this.node = node;
			this.cost = cost;
			this.previous = previous;
			this.edge = edge;
		}

		public int compareTo(Label other)
		{
			return Double.compare(cost, other.cost);
		}
	}

	@Override
	protected boolean answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>(query);
		form.putAll(parseQuery(readBody(exchange.getRequestBody())));
		String engine = exchange.getRequestURI().getPath();
		Map<String, Node> nodes = loadNetwork();
		if (engine.equals("/routingengine/crossings"))
		{
			return sendJson(exchange, crossings(nodes, form));
		}
		if (!engine.equals("/routingengine/getroute") && !engine.equals("/r/osrm") && !engine.equals("/routingengine/ski")
				&& !engine.equals("/routingengine/mixed"))
		{
			return false;
		}
		List<double[]> points = parsePoints(form.get("q"));
		Matcher preset = Pattern.compile("\\(sport-preset (\\S+) (\\S+) (\\d+)\\)").matcher(String.valueOf(form.get("costff")));
		if (points.size() < 2 || !preset.matches())
		{
			return sendJson(exchange, status("INVALID_REQUEST"));
		}
		String net = netOf(preset.group(1));
		String costf = preset.group(2);
		double speed = Math.max(1, Integer.parseInt(preset.group(3)));
		boolean osrm = engine.equals("/r/osrm");
		boolean mixed = engine.equals("/routingengine/mixed");
		if (engine.equals("/routingengine/ski"))
		{
			net = "ski";
		}
		Node from = link(nodes, "from", points.get(0), osrm ? null : net);
		Node to = link(nodes, "to", points.get(points.size() - 1), osrm ? null : net);
		if (mixed)
		{
			addLines(nodes, "1".equals(form.get("includedMeans")), "1".equals(form.get("bikeTakeAlong")));
		}
		int startSeconds = startSeconds(form.get("itdTime"));
		Label end = search(from, to, net, costf, speed, osrm, mixed, startSeconds);
		if (end == null && osrm)
		{
			from.edges.add(new Edge(to, "Direktverbindung", null, null, null, 0, 0));
			end = search(from, to, net, costf, speed, true, false, startSeconds);
		}
		if (end == null)
		{
			return sendJson(exchange, status("NO_ROUTE"));
		}
		return sendJson(exchange, route(end, net, speed, startSeconds));
	}

	private static String readBody(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** The network's key in routing.json for the engine's network name. */
	private static String netOf(String network)
	{
		if (network.equals("hikingTourTrail"))
		{
			return "hike";
		} else if (network.equals("longDistanceCyclingTrack"))
		{
			return "longbike";
		} else if (network.equals("transalpMountainbiking"))
		{
			return "mtb";
		} else if (network.equals("ski"))
		{
			return "ski";
		}
		return "bike";
	}

	private Map<String, Node> loadNetwork() throws IOException
	{
		JsonObject network = mData.readJson("routing.json").getAsJsonObject();
		Map<String, Node> nodes = new HashMap<String, Node>();
		for (Map.Entry<String, JsonElement> e : network.getAsJsonObject("nodes").entrySet())
		{
			JsonArray n = e.getValue().getAsJsonArray();
			nodes.put(e.getKey(), new Node(e.getKey(), n.get(0).getAsDouble(), n.get(1).getAsDouble(), n.get(2).getAsDouble(), n.get(3).getAsString()));
		}
		for (JsonElement w : network.getAsJsonArray("ways"))
		{
			JsonObject way = w.getAsJsonObject();
			boolean oneway = way.has("oneway") && way.get("oneway").getAsBoolean();
			String mode = way.has("mode") ? way.get("mode").getAsString() : null;
			JsonArray ids = way.getAsJsonArray("nodes");
			for (int i = 0; i + 1 < ids.size(); i++)
			{
				Node a = nodes.get(ids.get(i).getAsString());
				Node b = nodes.get(ids.get(i + 1).getAsString());
				String name = way.get("name").getAsString();
				a.edges.add(new Edge(b, name, way.get("nets").getAsString(), mode, null, 0, 0));
				if (!oneway)
				{
					b.edges.add(new Edge(a, name, way.get("nets").getAsString(), mode, null, 0, 0));
				}
			}
		}
		return nodes;
	}

	/** Rides between every two stops of a line, both ways; only trains, only lines taking bikes. */
	private void addLines(Map<String, Node> nodes, boolean onlyTrain, boolean bikeTakeAlong) throws IOException
	{
		for (JsonElement l : mData.readJson("routing.json").getAsJsonObject().getAsJsonArray("lines"))
		{
			JsonObject line = l.getAsJsonObject();
			String mode = line.get("mode").getAsString();
			boolean bikes = line.has("bikes") && line.get("bikes").getAsBoolean();
			if ((onlyTrain && !mode.equals("TRAIN")) || (bikeTakeAlong && !bikes))
			{
				continue;
			}
			JsonArray stops = line.getAsJsonArray("stops");
			for (int i = 0; i < stops.size(); i++)
			{
				for (int j = 0; j < stops.size(); j++)
				{
					if (i != j)
					{
						Node a = nodes.get(stops.get(i).getAsString());
						a.edges.add(new Edge(nodes.get(stops.get(j).getAsString()), line.get("product").getAsString(), null, mode, line, i, j));
					}
				}
			}
		}
	}

	/** The request's point, linked in a straight line to the nearest node of the network. */
	private static Node link(Map<String, Node> nodes, String id, double[] point, String net)
	{
		Node nearest = null;
		for (Node node : nodes.values())
		{
			if ((net == null || hasNet(node, net)) && (nearest == null || distance(point[0], point[1], node) < distance(point[0], point[1], nearest)))
			{
				nearest = node;
			}
		}
		Node node = new Node(id, point[1], point[0], nearest.alt, null);
		node.edges.add(new Edge(nearest, nearest.name, null, null, null, 0, 0));
		nearest.edges.add(new Edge(node, nearest.name, null, null, null, 0, 0));
		return node;
	}

	private static boolean hasNet(Node node, String net)
	{
		for (Edge edge : node.edges)
		{
			if (edge.nets != null && Arrays.asList(edge.nets.split(" ")).contains(net))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The cheapest way from one point to the other. network and flat take the network's ways
	 * only, shortest and fastest any path but lifts and pistes; osrm any way. Mixed routes cost
	 * seconds, waiting for the next departure included.
	 */
	private static Label search(Node from, Node to, String net, String costf, double speed, boolean osrm, boolean mixed, int startSeconds)
	{
		PriorityQueue<Label> queue = new PriorityQueue<Label>();
		Map<Node, Double> best = new HashMap<Node, Double>();
		queue.add(new Label(from, mixed ? startSeconds : 0, null, null));
		while (!queue.isEmpty())
		{
			Label label = queue.poll();
			if (label.node == to)
			{
				return label;
			}
			if (best.containsKey(label.node) && best.get(label.node) <= label.cost)
			{
				continue;
			}
			best.put(label.node, label.cost);
			for (Edge edge : label.node.edges)
			{
				double cost;
				if (edge.line != null)
				{
					// a second for boarding, so that staying on the same trip wins
					cost = arrival(edge, label.cost) + 1;
				} else if (!usable(edge, net, costf, osrm, mixed))
				{
					continue;
				} else if (mixed || costf.equals("fastest"))
				{
					cost = label.cost + seconds(label.node, edge.to, speed);
				} else if (costf.equals("flat"))
				{
					cost = label.cost + distance(label.node, edge.to) + 20 * Math.abs(edge.to.alt - label.node.alt);
				} else
				{
					cost = label.cost + distance(label.node, edge.to);
				}
				queue.add(new Label(edge.to, cost, label, edge));
			}
		}
		return null;
	}

	private static boolean usable(Edge edge, String net, String costf, boolean osrm, boolean mixed)
	{
		if (edge.nets == null || osrm)
		{
			return true;
		}
		List<String> nets = Arrays.asList(edge.nets.split(" "));
		if (mixed || costf.equals("shortest") || costf.equals("fastest"))
		{
			return net.equals("ski") ? nets.contains("ski") : !nets.equals(Arrays.asList("ski"));
		}
		return nets.contains(net);
	}

	/** When a ride taken at or after the given time (seconds of the day) reaches its stop. */
	private static double arrival(Edge ride, double time)
	{
		JsonArray minutes = ride.line.getAsJsonArray("minutes");
		int interval = ride.line.get("interval").getAsInt() * 60;
		int at = minutes.get(ride.fromStop).getAsInt() * 60;
		int travel = Math.abs(minutes.get(ride.toStop).getAsInt() * 60 - at);
		// trips leave each end of the line every interval; the way back leaves from the last stop
		int offset = ride.toStop > ride.fromStop ? at : minutes.get(minutes.size() - 1).getAsInt() * 60 - at;
		double departure = Math.ceil((time - offset) / interval) * interval + offset;
		return departure + travel;
	}

	private static double seconds(Node a, Node b, double speed)
	{
		double climb = Math.max(0, b.alt - a.alt);
		return (distance(a, b) + climb * 1000 / CLIMB_PER_KM) / (speed / 3.6);
	}

	private static double distance(Node a, Node b)
	{
		return distance(a.lat, a.lon, b);
	}

	private static double distance(double lat, double lon, Node b)
	{
		double dLat = Math.toRadians(b.lat - lat);
		double dLon = Math.toRadians(b.lon - lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The reply: one route with its geometry, length, duration and one leg of steps. */
	private static JsonObject route(Label end, String net, double speed, int startSeconds)
	{
		List<Label> labels = new ArrayList<Label>();
		for (Label label = end; label != null; label = label.previous)
		{
			labels.add(0, label);
		}
		String travelMode = net.equals("hike") ? "HIKING" : net.equals("ski") ? "SKIING" : "CYCLING";
		StringBuilder geometry = new StringBuilder(point(labels.get(0).node));
		JsonArray steps = new JsonArray();
		JsonObject step = null;
		double stepDistance = 0;
		double length = 0;
		double seconds = 0;
		double time = startSeconds;
		for (int i = 1; i < labels.size(); i++)
		{
			Label label = labels.get(i);
			Node a = labels.get(i - 1).node;
			double d = distance(a, label.node);
			if (d < 1)
			{
				continue;
			}
			geometry.append(' ').append(point(label.node));
			length += d;
			if (label.edge.line != null)
			{
				double arrival = arrival(label.edge, time);
				JsonObject ride = new JsonObject();
				ride.addProperty("travelMode", label.edge.mode);
				ride.add("distance", text(d));
				ride.add("travelStart", clock(arrival - Math.abs(label.edge.line.getAsJsonArray("minutes").get(label.edge.toStop).getAsInt()
						- label.edge.line.getAsJsonArray("minutes").get(label.edge.fromStop).getAsInt()) * 60));
				ride.add("travelEnd", clock(arrival));
				JsonObject info = new JsonObject();
				info.addProperty("productName", label.edge.way);
				info.add("from", stop(a, label.edge.line, label.edge.fromStop));
				info.add("to", stop(label.node, label.edge.line, label.edge.toStop));
				ride.add("mentzInfo", info);
				steps.add(ride);
				step = null;
				seconds += arrival - time;
				time = arrival;
				continue;
			}
			double s = seconds(a, label.node, speed);
			seconds += s;
			time += s;
			String mode = label.edge.mode != null ? label.edge.mode : travelMode;
			if (step == null || !step.get("travelMode").getAsString().equals(mode) || !step.get("name").getAsString().equals(label.edge.way))
			{
				step = new JsonObject();
				step.addProperty("travelMode", mode);
				step.addProperty("name", label.edge.way);
				steps.add(step);
				stepDistance = 0;
			}
			stepDistance += d;
			step.add("distance", text(stepDistance));
		}
		JsonObject route = new JsonObject();
		route.addProperty("geometry", geometry.toString());
		route.addProperty("distance", Math.round(length));
		route.addProperty("duration", Math.round(seconds));
		JsonObject leg = new JsonObject();
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		route.add("legs", legs);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject answer = status("OK");
		answer.add("routes", routes);
		return answer;
	}

	private static String point(Node node)
	{
		return String.format(Locale.US, "%.6f,%.6f,%.0f", node.lon, node.lat, node.alt);
	}

	private static JsonObject text(double meters)
	{
		JsonObject distance = new JsonObject();
		distance.addProperty("text", Math.round(meters) + "m");
		return distance;
	}

	/** A time of day as the timetable writes it, HHmm. */
	private static JsonObject clock(double secondsOfDay)
	{
		int minutes = (int) Math.round(secondsOfDay / 60) % (24 * 60);
		JsonObject time = new JsonObject();
		time.addProperty("time", String.format(Locale.US, "%02d%02d", minutes / 60, minutes % 60));
		return time;
	}

	private static JsonObject stop(Node node, JsonObject line, int index)
	{
		JsonObject stop = new JsonObject();
		stop.addProperty("name", node.name);
		stop.addProperty("platformName", line.getAsJsonArray("platforms").get(index).getAsString());
		return stop;
	}

	private static int startSeconds(String itdTime)
	{
		if (itdTime == null || !itdTime.matches("\\d{4}"))
		{
			return 0;
		}
		return Integer.parseInt(itdTime.substring(0, 2)) * 3600 + Integer.parseInt(itdTime.substring(2)) * 60;
	}

	/** "from:lat,lng to:lat,lng ..." as [lat, lng] pairs. */
	private static List<double[]> parsePoints(String q)
	{
		List<double[]> points = new ArrayList<double[]>();
		if (q != null)
		{
			Matcher m = Pattern.compile("(?:from|to):(-?[\\d.]+),(-?[\\d.]+)").matcher(q);
			while (m.find())
			{
				points.add(new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) });
			}
		}
		return points;
	}

	/**
	 * The points of the query that lie within buffer meters of a node where three or more ways
	 * meet, each with its index in the query; a node counts once for consecutive points.
	 */
	private static JsonObject crossings(Map<String, Node> nodes, Map<String, String> form)
	{
		double buffer = form.containsKey("buffer") ? Double.parseDouble(form.get("buffer")) : 15;
		List<double[]> points = parsePoints(form.get("q"));
		JsonArray crossings = new JsonArray();
		Node last = null;
		for (int i = 0; i < points.size(); i++)
		{
			Node crossing = null;
			for (Node node : nodes.values())
			{
				if (node.edges.size() >= 3 && distance(points.get(i)[0], points.get(i)[1], node) <= buffer)
				{
					crossing = node;
				}
			}
			if (crossing != null && crossing != last)
			{
				JsonObject c = new JsonObject();
				c.addProperty("lat", crossing.lat);
				c.addProperty("lng", crossing.lon);
				c.addProperty("index", i);
				crossings.add(c);
			}
			last = crossing;
		}
		JsonObject answer = status("OK");
		answer.add("crossings", crossings);
		return answer;
	}

	private static JsonObject status(String status)
	{
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer;
	}
}
