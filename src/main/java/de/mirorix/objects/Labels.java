/*
 * Holds a single top flag that reads false unless it was set.
 */
package de.mirorix.objects;

public class Labels {
	private boolean top;

	public boolean isTop() {
		return top;
	}
}
