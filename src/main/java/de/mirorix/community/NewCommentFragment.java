package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * The form of a new comment: title, text and rating. Sending hands the comment to the activity.
 */
public class NewCommentFragment extends SherlockFragment {

	public static final String NEW_COMMENT_KEY = "newcomment";

	private ICommentActionListener mListener;
	private Comment mComment;
	private EditText mTitleEdit;
	private EditText mTextEdit;
	private RatingBar mRatingBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (ICommentActionListener) activity;
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_comment_fragment, container, false);
		mTitleEdit = (EditText) view.findViewById(R.id.comment_title_edit);
		mTextEdit = (EditText) view.findViewById(R.id.comment_text_edit);
		mRatingBar = (RatingBar) view.findViewById(R.id.comment_rating_bar);

		Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
		mComment = source != null ? (Comment) source.getParcelable(NEW_COMMENT_KEY) : null;
		if (mComment == null) {
			mComment = new Comment();
		}
		mTitleEdit.setText(mComment.getTitle());
		mTextEdit.setText(mComment.getText());
		mRatingBar.setRating(mComment.getRating());

		Button sendButton = (Button) view.findViewById(R.id.comment_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCommentCreationRequested(getComment());
				}
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(NEW_COMMENT_KEY, getComment());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The comment with what is typed in the form.
	 */
	public Comment getComment() {
		if (mTitleEdit != null) {
			mComment.setTitle(mTitleEdit.getText().toString().trim());
			mComment.setText(mTextEdit.getText().toString().trim());
			mComment.setRating(Math.round(mRatingBar.getRating()));
		}
		return mComment;
	}
}
