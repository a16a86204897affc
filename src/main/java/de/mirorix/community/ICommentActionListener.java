package de.mirorix.community;

import de.mirorix.api.ApiRequestTask;

/**
 * The screen that writes a comment: it hears the new-comment form's request to send and the
 * backend's messages and success.
 */
public interface ICommentActionListener extends ApiRequestTask.IMessageListener {

	void onCommentCreationRequested(Comment comment);

	void onCommentCreationSucceeded();
}
