package de.mirorix.objects;

/**
 * Ratings of a tour: difficulty 1 (easy) to 3 (hard), the community rating and, for details,
 * condition, technique, quality of experience and landscape (1 to 6).
 */
public class Rating {
	private int difficulty = -1;
	private double communityRating;
	private int communityRatingCount;
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;

	public int getDifficulty() {
		return difficulty;
	}

	public double getCommunityRating() {
		return communityRating;
	}

	public int getCommunityRatingCount() {
		return communityRatingCount;
	}

	public int getCondition() {
		return condition;
	}

	public int getTechnique() {
		return technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}
}
