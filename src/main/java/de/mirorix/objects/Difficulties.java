/*
 * Wraps a tour's difficulty entries under the field name difficulty, returned by getDifficulties.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Difficulties {
	private ArrayList<Difficulty> difficulty;

	public ArrayList<Difficulty> getDifficulties() {
		return difficulty;
	}
}
