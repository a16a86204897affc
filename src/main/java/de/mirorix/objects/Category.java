/*
 * Holds one node of a category tree with its child nodes nested in the same type, so one root
 * object carries the whole tree.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A node of a category tree: id, name, map icon, tags and child categories.
 */
public class Category {
	private String id;
	private String name;
	private String iconMapUrl;
	private ArrayList<String> tags;
	private ArrayList<Category> children;

	public Category() {
	}

	/**
	 * Stores the given lists by reference, so later changes to them show through getTags and
	 * getChildren; iconMapUrl stays null on this path.
	 */
	public Category(String id, String name, ArrayList<String> tags, ArrayList<Category> children) {
		this.id = id;
		this.name = name;
		this.tags = tags;
		this.children = children;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconMapUrl() {
		return iconMapUrl;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public ArrayList<Category> getChildren() {
		return children;
	}
}
