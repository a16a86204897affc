package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;

import java.util.ArrayList;

/**
 * The top tips as the web api answers them, one tag with its objects each. transform() makes a
 * category tree with one child category per tag under a root named "toptips".
 */
public class WebTopTipTree implements ITransformableObject<CatTree> {
	public static final String ROOT_NAME = "toptips";

	private ArrayList<Tag> tag;

	@Override
	public CatTree transform() {
		ArrayList<Category> children = new ArrayList<Category>();
		if (tag != null) {
			for (Tag t : tag) {
				ArrayList<String> tags = new ArrayList<String>();
				tags.add(t.name);
				children.add(new Category(t.id, t.name, tags, null));
			}
		}
		return new CatTree(new Category(ROOT_NAME, ROOT_NAME, null, children));
	}

	private static class Tag {
		private String id;
		private String name;
	}
}
