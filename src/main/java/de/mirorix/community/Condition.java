package de.mirorix.community;

/**
 * A current condition that the user reports: what it is like on the day of inspection, the
 * weather and the risks, for an object or on its own.
 */
public class Condition {

	private String mTitle;
	private String mText;
	private String mWeatherDescription;
	private String mRiskDescription;
	private long mDayOfInspection;
	private String mRelatedObjectId;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getWeatherDescription() {
		return mWeatherDescription;
	}

	public void setWeatherDescription(String weatherDescription) {
		mWeatherDescription = weatherDescription;
	}

	public String getRiskDescription() {
		return mRiskDescription;
	}

	public void setRiskDescription(String riskDescription) {
		mRiskDescription = riskDescription;
	}

	public long getDayOfInspection() {
		return mDayOfInspection;
	}

	public void setDayOfInspection(long dayOfInspection) {
		mDayOfInspection = dayOfInspection;
	}

	public String getRelatedObjectId() {
		return mRelatedObjectId;
	}

	public void setRelatedObjectId(String relatedObjectId) {
		mRelatedObjectId = relatedObjectId;
	}

	public boolean hasRelatedObject() {
		return mRelatedObjectId != null && mRelatedObjectId.length() > 0;
	}

	/**
	 * A condition needs a title and a description.
	 */
	public boolean hasContent() {
		return mTitle != null && mTitle.trim().length() > 0 && mText != null && mText.trim().length() > 0;
	}
}
