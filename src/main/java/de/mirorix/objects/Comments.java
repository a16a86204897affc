/*
 * Wraps a list of comments under the field name comment, returned by getComments.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Comments {
	private ArrayList<Comment> comment;

	public ArrayList<Comment> getComments() {
		return comment;
	}
}
