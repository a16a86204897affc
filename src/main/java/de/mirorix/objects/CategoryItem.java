package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Walks a category tree. The item made from a CatTree is the root, and "root" finds it by name.
 */
public class CategoryItem {
	private final Category mCategory;
	private final boolean mRoot;
	private final ArrayList<CategoryItem> mChildren = new ArrayList<CategoryItem>();

	public CategoryItem(CatTree tree) {
		this(tree.getCategory(), true);
	}

	private CategoryItem(Category category, boolean root) {
		mCategory = category;
		mRoot = root;
		if (category.getChildren() != null) {
			for (Category child : category.getChildren()) {
				if (child != null)
					mChildren.add(new CategoryItem(child, false));
			}
		}
	}

	public String getId() {
		return mCategory.getId();
	}

	public String getName() {
		return mCategory.getName();
	}

	public boolean isRoot() {
		return mRoot;
	}

	public boolean hasChildren() {
		return mChildren.size() > 0;
	}

	public ArrayList<CategoryItem> getChildren() {
		return mChildren;
	}

	/**
	 * This item or the first descendant with the id; null if none has it.
	 */
	public CategoryItem findById(String id) {
		if (id == null)
			return null;
		if (id.equals(getId()))
			return this;
		for (CategoryItem child : mChildren) {
			CategoryItem found = child.findById(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * This item or the first descendant whose name or one of whose tags is the given one, ignoring
	 * case; "root" names the root.
	 */
	public CategoryItem findByNameOrTag(String nameOrTag) {
		if (nameOrTag == null)
			return null;
		if ((mRoot && nameOrTag.equals("root")) || nameOrTag.equalsIgnoreCase(getName()))
			return this;
		if (mCategory.getTags() != null) {
			for (String tag : mCategory.getTags()) {
				if (nameOrTag.equalsIgnoreCase(tag))
					return this;
			}
		}
		for (CategoryItem child : mChildren) {
			CategoryItem found = child.findByNameOrTag(nameOrTag);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The own id for a leaf, else the child ids joined with commas, e.g. "11,12".
	 */
	public String getIdOrChildIds() {
		if (!hasChildren())
			return getId();
		StringBuilder ids = new StringBuilder();
		for (CategoryItem child : mChildren) {
			if (ids.length() > 0)
				ids.append(',');
			ids.append(child.getId());
		}
		return ids.toString();
	}

	/**
	 * The child ids; with addAll the own id comes first.
	 */
	public ArrayList<String> getChildrenIds(boolean addAll) {
		ArrayList<String> ids = new ArrayList<String>();
		if (addAll)
			ids.add(getId());
		for (CategoryItem child : mChildren)
			ids.add(child.getId());
		return ids;
	}

	/**
	 * The child names; with addAll the first entry is allPrefix, a space and the own name.
	 */
	public ArrayList<String> getChildrenNames(boolean addAll, String allPrefix) {
		ArrayList<String> names = new ArrayList<String>();
		if (addAll)
			names.add(allPrefix + " " + getName());
		for (CategoryItem child : mChildren)
			names.add(child.getName());
		return names;
	}
}
