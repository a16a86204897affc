package de.mirorix.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of the web API ("2014-05-12", "2014-05-12T14:30:00", with or without a time
 * zone such as "+02:00", "+0200" or "Z") and writes readable ones.
 */
public class DateParser {

	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/** The date in milliseconds since 1970, or 0 when the string is null or no date. */
	public static long getDateFromString(String date) {
		if (date == null) {
			return 0;
		}
		String text = date.trim();
		// "Z" and "+02:00" become "+0000" and "+0200", which the pattern letter Z reads
		if (text.endsWith("Z")) {
			text = text.substring(0, text.length() - 1) + "+0000";
		} else if (text.matches(".*T.*[+-]\\d\\d:\\d\\d")) {
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date parsed = format.parse(text, position);
			// the whole string must be read; "2014-05-12T10:00" is no plain date
			if (parsed != null && position.getIndex() == text.length()) {
				return parsed.getTime();
			}
		}
		return 0;
	}

	/** The date in the API's day format, e.g. "2014-05-12". */
	public static String fromMillis(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	/** E.g. "12.05.2014". */
	public static String getReadableDateString(long millis) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(millis));
	}

	/** The date of an API date string as {@link #getReadableDateString(long)}; "" if it is none. */
	public static String getReadableDateString(String date) {
		long millis = getDateFromString(date);
		return millis == 0 ? "" : getReadableDateString(millis);
	}

	/** The name of the weekday in the device's language, e.g. "Montag". */
	public static String getReadableDayOfWeekString(long millis) {
		return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(millis));
	}

	/** E.g. "14:00". */
	public static String getReadableHourOfDayString(long millis) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
	}
}
