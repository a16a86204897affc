/*
 * Keeps author data in two forms: a plain name and id, and the nested AuthorFull with name and
 * profile image id. Both sit next to the workflow state and the source.
 */
package de.mirorix.objects;

/**
 * Meta data of an object: author, workflow state and source.
 */
public class Meta {
	private String author;
	/**
	 * A primitive, so it reads 0 when no id was given.
	 */
	private int authorId;
	private AuthorFull authorFull;
	private String workflowState;
	private Source source;

	public String getAuthor() {
		return author;
	}

	public int getAuthorId() {
		return authorId;
	}

	public AuthorFull getAuthorFull() {
		return authorFull;
	}

	public String getWorkflowState() {
		return workflowState;
	}

	public Source getSource() {
		return source;
	}

	public static class AuthorFull {
		private String name;
		private String profileImageId;

		public String getName() {
			return name;
		}

		public String getProfileImageId() {
			return profileImageId;
		}
	}
}
