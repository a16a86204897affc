package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A list of ids as the community answers it: {"ids":["1","2"]}.
 */
public class IdList {
	private ArrayList<String> ids;

	public ArrayList<String> getIds() {
		return ids;
	}

	/**
	 * The ids joined with commas, e.g. "1,2"; "" without ids.
	 */
	public String getIdList() {
		StringBuilder result = new StringBuilder();
		if (ids != null) {
			for (String id : ids) {
				if (id != null) {
					if (result.length() > 0)
						result.append(',');
					result.append(id);
				}
			}
		}
		return result.toString();
	}
}
