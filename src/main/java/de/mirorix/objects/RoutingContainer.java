package de.mirorix.objects;

import de.mirorix.routing.RoutingResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The tour being planned: the planner's list, its options and the routed legs. The list holds the
 * waypoints and, right after a waypoint, an entry for each leg that goes by public transport
 * (with that leg's options); getOepnvItem, setItem and removeItem count in this list, while
 * getItem and getItems count waypoints only. Leg p, from waypoint p to p + 1, is stored under the
 * key 2p + 1; the closing leg of a round tour under -1. A planned route is stored whole with its
 * container, so all fields are plain Gson data.
 */
public class RoutingContainer {

	private static RoutingContainer unique;

	private String objectId;
	private String title;
	private int speed;
	private int costf;
	private boolean roundTour;
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private TreeMap<Integer, RoutingResult> results = new TreeMap<Integer, RoutingResult>();

	/** A waypoint, or with a null address the public-transport leg starting at the waypoint before. */
	private static class Entry {
		private RoutingAddress address;
		private ArrayList<Boolean> options;
	}

	public static synchronized RoutingContainer instance() {
		if (unique == null) {
			unique = new RoutingContainer();
		}
		return unique;
	}

	/** Makes the given container the one being planned, e.g. a stored route's. */
	public static synchronized void initInstance(RoutingContainer routingContainer) {
		unique = routingContainer;
	}

	/** Starts a new plan; a stored route keeps this one. */
	public void clear() {
		synchronized (RoutingContainer.class) {
			unique = new RoutingContainer();
		}
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** km/h; 0 means the network's own speed. */
	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/** 0 network, 1 shortest, 2 fastest, 3 flat. */
	public int getCostf() {
		return costf;
	}

	public void setCostf(int costf) {
		this.costf = costf;
	}

	public boolean isRoundTour() {
		return roundTour;
	}

	public void setRoundTour(boolean roundTour) {
		this.roundTour = roundTour;
		results.remove(-1);
	}

	// waypoints

	public int getItemsSize() {
		return getItems().size();
	}

	public RoutingAddress getItem(int i) {
		return getItems().get(i);
	}

	public Vector<RoutingAddress> getItems() {
		Vector<RoutingAddress> items = new Vector<RoutingAddress>();
		for (Entry entry : entries) {
			if (entry.address != null) {
				items.add(entry.address);
			}
		}
		return items;
	}

	// the planner's list

	public int getOepnvItemsSize() {
		return entries.size();
	}

	/** The waypoint at this list position; null for a public-transport entry. */
	public RoutingAddress getOepnvItem(int position) {
		return entries.get(position).address;
	}

	public boolean isOepnvEntry(int position) {
		return entries.get(position).address == null;
	}

	/** Replaces the waypoint at this list position; the legs to and from it are routed again. */
	public void setItem(int position, RoutingAddress address) {
		int waypoint = getDifferentOepnvPosition(position);
		entries.get(position).address = address;
		results.remove(2 * waypoint - 1);
		results.remove(2 * waypoint + 1);
		results.remove(-1);
	}

	/** Appends a waypoint. */
	public void addItem(RoutingAddress address) {
		Entry entry = new Entry();
		entry.address = address;
		entries.add(entry);
		results.remove(-1);
	}

	/**
	 * Removes the entry at this list position. Of two public-transport entries that meet, one
	 * goes too, and so does one left before the first or after the last waypoint.
	 */
	public void removeItem(int position) {
		entries.remove(position);
		if (position < entries.size() && entries.get(position).address == null && (position == 0 || entries.get(position - 1).address == null)) {
			entries.remove(position);
		}
		while (!entries.isEmpty() && entries.get(entries.size() - 1).address == null) {
			entries.remove(entries.size() - 1);
		}
		while (!entries.isEmpty() && entries.get(0).address == null) {
			entries.remove(0);
		}
		results.clear();
	}

	/** Moves the entry at one list position to another, as the planner's list is reordered. */
	public void moveItem(int from, int to) {
		entries.add(to, entries.remove(from));
		results.clear();
	}

	/**
	 * Switches the leg from waypoint p to p + 1 between the network and public transport. The
	 * last waypoint has no leg.
	 */
	public void toggleOepnv(int waypoint) {
		if (waypoint < 0 || waypoint >= getItemsSize() - 1) {
			return;
		}
		int position = getListPosition(waypoint) + 1;
		if (entries.get(position).address == null) {
			entries.remove(position);
		} else {
			entries.add(position, new Entry());
		}
		results.remove(2 * waypoint + 1);
	}

	/** The list position of waypoint i. */
	public int getListPosition(int waypoint) {
		int count = -1;
		for (int position = 0; position < entries.size(); position++) {
			if (entries.get(position).address != null && ++count == waypoint) {
				return position;
			}
		}
		return entries.size();
	}

	/**
	 * The waypoint index of a list position: the position less the public-transport entries
	 * before it.
	 */
	public int getDifferentOepnvPosition(int position) {
		int waypoint = position;
		for (int i = 0; i < position && i < entries.size(); i++) {
			if (entries.get(i).address == null) {
				waypoint--;
			}
		}
		return waypoint;
	}

	/** The waypoints, ascending, whose leg to the next goes by public transport. */
	public ArrayList<Integer> getPositionsOfOepnvItems() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		int waypoint = -1;
		for (Entry entry : entries) {
			if (entry.address != null) {
				waypoint++;
			} else {
				positions.add(waypoint);
			}
		}
		return positions;
	}

	/** The options of the public-transport entry at this list position: bike take-along, only train. */
	public ArrayList<Boolean> getOption(int position) {
		return position >= 0 && position < entries.size() ? entries.get(position).options : null;
	}

	public void putOption(int position, ArrayList<Boolean> values) {
		if (position >= 0 && position < entries.size()) {
			entries.get(position).options = values;
		}
	}

	// routed legs

	/** The keys of the legs not routed yet: 2p + 1 for leg p, -1 for a round tour's closing leg. */
	public ArrayList<Integer> checkResults() {
		ArrayList<Integer> missing = new ArrayList<Integer>();
		int size = getItemsSize();
		for (int p = 0; p + 1 < size; p++) {
			if (!results.containsKey(2 * p + 1)) {
				missing.add(2 * p + 1);
			}
		}
		if (roundTour && size > 1 && !results.containsKey(-1)) {
			missing.add(-1);
		}
		return missing;
	}

	public void putResult(int key, RoutingResult result) {
		results.put(key, result);
	}

	public RoutingResult getResult(int key) {
		return results.get(key);
	}

	public void removeResult(int key) {
		results.remove(key);
	}

	public void clearResults() {
		results.clear();
	}

	/** The legs in ascending key order: a round tour's closing leg (-1) first. */
	public Collection<RoutingResult> getResultValues() {
		return results.values();
	}
}
