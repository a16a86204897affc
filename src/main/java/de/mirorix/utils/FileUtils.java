package de.mirorix.utils;

import java.io.File;

public class FileUtils {

	/**
	 * Turns a title into a file name: letters, digits, spaces, '-', '_' and '.' stay, any other
	 * character becomes '_'. A null title gives "".
	 */
	public static String generateFilename(String title) {
		if (title == null) {
			return "";
		}
		StringBuilder filename = new StringBuilder();
		String trimmed = title.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') {
				filename.append(c);
			} else {
				filename.append('_');
			}
		}
		return filename.toString();
	}

	/** Deletes the file, or the folder with everything in it. */
	public static boolean deleteFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		return folder.delete();
	}
}
