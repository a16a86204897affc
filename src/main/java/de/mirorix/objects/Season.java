package de.mirorix.objects;

/**
 * The recommended months of a tour, one flag a month.
 */
public class Season {
	private boolean jan;
	private boolean feb;
	private boolean mar;
	private boolean apr;
	private boolean may;
	private boolean jun;
	private boolean jul;
	private boolean aug;
	private boolean sep;
	private boolean oct;
	private boolean nov;
	private boolean dec;

	/**
	 * The flags from January (index 0) to December (index 11).
	 */
	public boolean[] getMonths() {
		return new boolean[] { jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec };
	}
}
