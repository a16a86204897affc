/*
 * Keeps a CommunityRequestTask for sending comments alive across activity recreation.
 * setRetainInstance keeps this fragment, and with it the task. onAttach reconnects the task to the
 * new activity, then shows its progress again if it is running, or applies a finished result.
 * onDetach hides the progress and detaches the task. createNewComment rejects a comment without
 * content; otherwise it sends it with a listener. That listener turns COMMENT_SUCCESS into a
 * comment-count increment plus onCommentCreationSucceeded and forwards every other message to the
 * activity.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;

public class CommentBackendFragment extends SherlockFragment {

    private ICommentActionListener mListener;
    private Activity mActivity;
    private CommunityApi mApi;
    private CommunityRequestTask mRequestTask;
    private ApiRequestTask.IMessageListener mMessageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ICommentActionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement ICommentActionListener");
        }

        mActivity = activity;

        // A new CommunityApi is built on each attach, bound to the current activity.
        mApi = new CommunityApi(activity);

        if (mRequestTask != null) {
            mRequestTask.attach(activity, mApi, mMessageListener);

            switch (mRequestTask.getStatus()) {
                case RUNNING:
                    mRequestTask.showProgress();
                    break;

                case FINISHED:
                    mRequestTask.applyResult();
                    // The reference is cleared after applying, so the result is not applied again
                    // on a later attach.
                    mRequestTask = null;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        // While detached, mListener is null, and the callbacks below skip the activity.
        mListener = null;
        if (mRequestTask != null) {
            mRequestTask.hideProgress();
            mRequestTask.detach();
        }
        super.onDetach();
    }

    public void createNewComment(Comment newComment) {
        // An empty comment is reported as COMMENT_MISSING_DATA, and no request is made.
        if (!newComment.hasContent()) {
            if (mListener != null) {
                mListener.onMessageOccurred(CommunityMessage.COMMENT_MISSING_DATA);
            }
        } else {
            mMessageListener = new ApiRequestTask.IMessageListener() {
                @Override
                public void onMessageOccurred(ApiRequestTask.IMessage message) {
                    if (message.equals(CommunityMessage.COMMENT_SUCCESS)) {
                        // The user's comment count is only raised when user data has been loaded.
                        if (UserData.userDataLoaded()) {
                            UserData.getUser().increaseCommentsCount();
                        }
                        if (mListener != null) {
                            mListener.onCommentCreationSucceeded();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onMessageOccurred(message);
                        }
                    }
                }
            };

            // The listener is kept in a field so that onAttach can hand it to the task again after
            // recreation.
            mRequestTask = new CommunityRequestTask(mActivity, mApi, mMessageListener);
            mRequestTask.enableProgressDialog(R.string.Wird_gesendet____);
            mRequestTask.sendComment(newComment);
        }
    }
}
