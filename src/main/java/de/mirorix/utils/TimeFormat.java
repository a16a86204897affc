package de.mirorix.utils;

import java.util.Locale;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;

/** Writes durations given in minutes. */
public class TimeFormat {

	public enum Format {
		/** E.g. "2:05 h". */
		HH_MM_h,
		/** E.g. "2 Std. 5 Min.", "2 Std." or "45 Min.". */
		HH_HOURS_MM_MINUTES
	}

	/** The duration in the given format, or "" when it is not positive. */
	public static String format(Format format, int minutes) {
		if (minutes <= 0) {
			return "";
		}
		int hours = minutes / 60;
		int rest = minutes % 60;
		switch (format) {
		case HH_HOURS_MM_MINUTES:
			String hoursText = hours + " " + MyApplication.getStringValue(R.string.Std_);
			String minutesText = rest + " " + MyApplication.getStringValue(R.string.Min_);
			if (hours == 0) {
				return minutesText;
			}
			return rest == 0 ? hoursText : hoursText + " " + minutesText;
		case HH_MM_h:
		default:
			return String.format(Locale.getDefault(), "%d:%02d h", hours, rest);
		}
	}
}
