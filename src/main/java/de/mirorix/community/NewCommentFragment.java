/*
 * Form for a new comment, kept in mComment. onCreateView restores the comment from saved state or
 * from the fragment's arguments, or starts a new one, and fills the fields from it. getComment
 * copies the typed values back into it. A photo from the camera or a gallery is stored on the
 * comment as a path only if it loads as a picture. The send button passes the comment to the host
 * activity, which must implement ICommentActionListener.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageUtils;
import de.mirorix.tools.CameraActivity;

/**
 * The form of a new comment: title, text, rating and a photo from the camera or the gallery.
 * Sending hands the comment to the activity.
 */
public class NewCommentFragment extends SherlockFragment {

	/**
	 * Bundle key used both for the fragment's arguments and for its saved state.
	 */
	public static final String NEW_COMMENT_KEY = "newcomment";
	/**
	 * One request code serves the camera and the gallery alike.
	 */
	private static final int PHOTO = 1;

	private ICommentActionListener mListener;
	private Comment mComment;
	private EditText mTitleEdit;
	private EditText mTextEdit;
	private RatingBar mRatingBar;
	private ImageView mPhotoView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unchecked: a host activity that does not implement ICommentActionListener
		// throws ClassCastException on attach.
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

		// Saved state wins over the arguments, so text typed before a rotation is not reset to the
		// initial comment.
		Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
		mComment = source != null ? (Comment) source.getParcelable(NEW_COMMENT_KEY) : null;
		if (mComment == null) {
			mComment = new Comment();
		}
		mTitleEdit.setText(mComment.getTitle());
		mTextEdit.setText(mComment.getText());
		mRatingBar.setRating(mComment.getRating());
		mPhotoView = (ImageView) view.findViewById(R.id.comment_photo_image);
		// Restores the preview of a photo that was picked before the fragment was recreated.
		showPhoto(mComment.getImagePath());
		view.findViewById(R.id.comment_photo_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});

		Button sendButton = (Button) view.findViewById(R.id.comment_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After onDetach the listener is null and a tap does nothing.
				if (mListener != null) {
					mListener.onCommentCreationRequested(getComment());
				}
			}
		});
		return view;
	}

	/** Takes the photo with the camera (item 0) or picks it from a gallery (item 1). */
	private void choosePhoto() {
		CharSequence[] items = { getString(R.string.Foto_aufnehmen), getString(R.string.Aus_Bibliothek_waehlen) };
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Foto_hinzufuegen).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Both choices share the PHOTO request code; onActivityResult tells them apart by
				// what the result carries.
				startActivityForResult(item == 0 ? ImageIntentFactory.createCameraIntent(getActivity())
						: ImageIntentFactory.createGalleryChooserIntent(), PHOTO);
			}
		}).show();
	}

	/** The camera screen names the picture's path, a gallery its address. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without an intent changes nothing.
		if (requestCode == PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			// A gallery returns a content address in getData, which is resolved to a file path.
			// When getData is empty, the path is read from the camera screen's EXTRA_URI extra.
			showPhoto(data.getData() != null ? ImageUtils.getPicturePathFromGalleryUri(data.getData())
					: data.getStringExtra(CameraActivity.EXTRA_URI));
		}
	}

	/** A picture that can be read becomes the comment's photo and shows. */
	private void showPhoto(String path) {
		BitmapDrawable photo = ImageUtils.getPicture(path);
		// If the picture does not load, the previous photo and path stay as they were.
		if (photo != null) {
			mComment.setImagePath(path);
			mPhotoView.setImageDrawable(photo);
			mPhotoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// getComment runs first, so the saved state holds the current input and not only the last
		// stored values.
		outState.putParcelable(NEW_COMMENT_KEY, getComment());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The comment with what is typed in the form.
	 */
	public Comment getComment() {
		// Before onCreateView the fields are null, and the comment is returned as last stored.
		if (mTitleEdit != null) {
			mComment.setTitle(mTitleEdit.getText().toString().trim());
			mComment.setText(mTextEdit.getText().toString().trim());
			// The rating bar may hold half stars; Math.round rounds half up to a whole number, so
			// 3.5 becomes 4 and 2.5 becomes 3.
			mComment.setRating(Math.round(mRatingBar.getRating()));
		}
		return mComment;
	}
}
