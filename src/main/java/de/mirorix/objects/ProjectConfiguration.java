package de.mirorix.objects;

/**
 * The project's configuration as the version request answers it.
 */
public class ProjectConfiguration {
	private VersionInfo versionInfo;

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	/**
	 * The newest app version and what changed in it.
	 */
	public static class VersionInfo {
		private int versionCode;
		private String changeLog;

		public int getVersionCode() {
			return versionCode;
		}

		public boolean hasChangeLog() {
			return changeLog != null && changeLog.length() > 0;
		}

		public String getChangeLog() {
			return changeLog;
		}
	}
}
