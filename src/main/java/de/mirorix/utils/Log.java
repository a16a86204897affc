package de.mirorix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log messages to the Android log, tagged with the simple name of the calling class.
 * Messages for the log file go to "log.txt" in the app's files directory once {@link #init}
 * has been called.
 */
public class Log {

	private static final String LOG_FILE_NAME = "log.txt";

	private static File sLogFile;

	public static void init(Context context) {
		sLogFile = new File(context.getApplicationContext().getFilesDir(), LOG_FILE_NAME);
	}

	public static void v(Class<?> source, String message) {
		android.util.Log.v(tag(source), message);
	}

	public static void d(Class<?> source, String message) {
		android.util.Log.d(tag(source), message);
	}

	public static void i(Class<?> source, String message) {
		android.util.Log.i(tag(source), message);
	}

	public static void e(Class<?> source, String message) {
		android.util.Log.e(tag(source), message);
	}

	/** Logs the message and appends it, with a time stamp, to the log file. */
	public static synchronized void writeMessageToFile(String message) {
		android.util.Log.i(tag(Log.class), message);
		if (sLogFile == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(sLogFile, true);
			try {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).format(new Date());
				writer.write(time + " " + message + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			android.util.Log.e(tag(Log.class), "could not write log file: " + e.getMessage());
		}
	}

	private static String tag(Class<?> source) {
		if (source == null) {
			return "Log";
		}
		// anonymous classes have no simple name
		String name = source.getSimpleName();
		return name.length() > 0 ? name : source.getName();
	}
}
