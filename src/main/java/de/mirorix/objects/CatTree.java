package de.mirorix.objects;

/**
 * A category tree as stored and served: its root category.
 */
public class CatTree {
	private Category category;

	public CatTree() {
	}

	public CatTree(Category category) {
		this.category = category;
	}

	public Category getCategory() {
		return category;
	}
}
