package de.mirorix.saveoffline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes a group of stored files for listing, sizing and deleting: the files of one directory
 * (all of them, or only the named ones, less those whose name starts with a blacklisted prefix)
 * and the groups added below it. A hidden group counts for size and deletion but is not shown as
 * a row of its own.
 */
public class FileDescription {

	/** Runs once the files of its description are deleted. */
	public interface AfterDeletionAction {
		public void executeAfterDeletion();
	}

	private String mCaption;
	private File mDirectory;
	/** Empty: every file of the directory. */
	private List<String> mFilenames = new ArrayList<String>();
	private List<String> mBlacklist = new ArrayList<String>();
	private List<FileDescription> mChildren = new ArrayList<FileDescription>();
	private boolean mHidden;
	private AfterDeletionAction mAfterDeletionAction;

	public FileDescription() {
	}

	/** The directory may be null, e.g. when the external storage is not mounted. */
	public FileDescription(File directory) {
		mDirectory = directory;
	}

	public void setDirectory(String directory) {
		mDirectory = directory == null ? null : new File(directory);
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	/** Without a caption the directory's path is shown. */
	public String getCaption() {
		if (mCaption == null && mDirectory != null) {
			return mDirectory.getAbsolutePath();
		}
		return mCaption;
	}

	/** Restricts the directory's files to these names. */
	public void addFilenames(String... filenames) {
		mFilenames.addAll(Arrays.asList(filenames));
	}

	/** Files whose name starts with one of the prefixes are left out: kept on deletion. */
	public void addToBlacklist(String... prefixes) {
		mBlacklist.addAll(Arrays.asList(prefixes));
	}

	public void hide() {
		mHidden = true;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public void addFileDescription(FileDescription child) {
		mChildren.add(child);
	}

	public List<FileDescription> getChildren() {
		return mChildren;
	}

	public boolean hasChildren() {
		return !mChildren.isEmpty();
	}

	public int getVisibleChildrenCount() {
		int count = 0;
		for (FileDescription child : mChildren) {
			if (!child.isHidden()) {
				count++;
			}
		}
		return count;
	}

	public void setAfterDeletionAction(AfterDeletionAction action) {
		mAfterDeletionAction = action;
	}

	/** The described files of this group and of all groups below it. */
	public List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		if (mDirectory != null && mDirectory.isDirectory()) {
			if (mFilenames.isEmpty()) {
				collectFiles(mDirectory, files);
			} else {
				for (String filename : mFilenames) {
					File file = new File(mDirectory, filename);
					if (file.isFile() && !isBlacklisted(filename)) {
						files.add(file);
					}
				}
			}
		}
		for (FileDescription child : mChildren) {
			files.addAll(child.getFiles());
		}
		return files;
	}

	/**
	 * The size of all described files in bytes. The task, if any, is told the running total and
	 * ends the count early when it is cancelled.
	 */
	public long getFilesSize(CalculateFilesizeTask task) {
		long size = 0;
		for (File file : getFiles()) {
			if (task != null && task.isCancelled()) {
				break;
			}
			size += file.length();
			if (task != null) {
				task.onFilesizeCounted(size);
			}
		}
		return size;
	}

	/**
	 * Deletes the described files, then runs the after-deletion actions, those below first.
	 * Returns false when a file could not be deleted.
	 */
	public boolean deleteFiles() {
		boolean deleted = true;
		if (mDirectory != null && mDirectory.isDirectory()) {
			if (mFilenames.isEmpty()) {
				deleted = deleteContent(mDirectory);
			} else {
				for (String filename : mFilenames) {
					File file = new File(mDirectory, filename);
					if (file.exists() && !isBlacklisted(filename)) {
						deleted &= file.delete();
					}
				}
			}
		}
		for (FileDescription child : mChildren) {
			deleted &= child.deleteFiles();
		}
		if (mAfterDeletionAction != null) {
			mAfterDeletionAction.executeAfterDeletion();
		}
		return deleted;
	}

	private void collectFiles(File directory, List<File> files) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (isBlacklisted(child.getName())) {
					continue;
				}
				if (child.isDirectory()) {
					collectFiles(child, files);
				} else {
					files.add(child);
				}
			}
		}
	}

	/** Deletes what the directory holds, except blacklisted names; emptied folders go too. */
	private boolean deleteContent(File directory) {
		boolean deleted = true;
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (isBlacklisted(child.getName())) {
					continue;
				}
				if (child.isDirectory()) {
					deleted &= deleteContent(child);
					String[] left = child.list();
					if (left != null && left.length == 0) {
						child.delete();
					}
				} else {
					deleted &= child.delete();
				}
			}
		}
		return deleted;
	}

	private boolean isBlacklisted(String filename) {
		for (String prefix : mBlacklist) {
			if (filename.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
