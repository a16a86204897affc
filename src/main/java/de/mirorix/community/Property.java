package de.mirorix.community;

import de.mirorix.bundles.NamedItem;

import java.util.ArrayList;

/**
 * One node of a community choice tree (favoured sports, outdoor qualifications) as the server
 * sends it: {"id":0,"name":"","property":[...]}.
 */
public class Property {

	private int id;
	private String name;
	private String description;
	private ArrayList<Property> property;

	/**
	 * The node with the id anywhere in this tree as a NamedItem with its children, or null.
	 */
	public NamedItem getNamedItemById(int itemId) {
		if (id == itemId) {
			return toNamedItem();
		}
		if (property != null) {
			for (Property child : property) {
				NamedItem item = child.getNamedItemById(itemId);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * This tree as NamedItems, the root first.
	 */
	public NamedItem toNamedItem() {
		NamedItem item = new NamedItem(id, name != null ? name : "", description != null ? description : "");
		if (property != null) {
			for (Property child : property) {
				item.addChild(child.toNamedItem());
			}
		}
		return item;
	}
}
