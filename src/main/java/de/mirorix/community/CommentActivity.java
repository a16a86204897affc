/*
 * A screen for writing a comment. It hosts a CommentBackendFragment that sends the data and a
 * NewCommentFragment that edits it. The activity keeps a Comment stamped with the current time,
 * plus an optional category and related object id taken from the intent. If no user is logged in,
 * it opens CommunityActivity for a result and finishes unless RESULT_OK comes back. Backend
 * outcomes arrive through the ICommentActionListener callbacks, which show a toast and finish or
 * show a message dialog.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.utils.Log;

import java.util.Date;

public class CommentActivity extends ActionBarFragmentActivity implements ICommentActionListener {

	public final static String RELATED_OBJECT_KEY = "RELATED_OBJECT";
	public final static String CATEGORY_KEY = "CATEGORY";

	private static final int REQUEST_CODE_LOGIN = 17;

	private Comment mComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		setActionBarTitle(R.string.Bewerten_Kommentieren_Foto);

		// The login check runs on every onCreate, including after recreation.
		if (!UserData.userLoggedIn()) {
			Intent communityIntent = new Intent(CommentActivity.this,
					CommunityActivity.class);
			startActivityForResult(communityIntent, REQUEST_CODE_LOGIN);
		}

		// On recreation the comment is restored from the saved state, and no fragments are added
		// again here.
		if (savedInstanceState != null) {
			mComment = savedInstanceState.getParcelable("comment");
		} else {
			mComment = new Comment();
			mComment.setDate(new Date().getTime());

			if (getIntent() != null) {
				String categoryId = getIntent().getStringExtra(CATEGORY_KEY);
				// Empty strings are treated like missing extras and leave the field unset.
				if (categoryId != null && !categoryId.equals("")) {
					mComment.setCategoryId(categoryId);
				}
				String relatedObjectId = getIntent().getStringExtra(
						RELATED_OBJECT_KEY);
				if (relatedObjectId != null && !relatedObjectId.equals("")) {
					mComment.setRelatedObjectId(relatedObjectId);
				}
			}

			// add backend
			addFragment(new CommentBackendFragment());

			// add main ui upfront
			Bundle args = new Bundle();
			// The editing fragment gets the comment through its arguments. getComment later
			// prefers the fragment's copy.
			args.putParcelable("newcomment", mComment);

			NewCommentFragment newCommentFragment = new NewCommentFragment();
			newCommentFragment.setArguments(args);
			setAsFirstFragment(newCommentFragment);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("comment", mComment);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up is handled, so each press counts once. It only applies with an empty back
		// stack, so Back still pops nested fragments normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Returning true consumes the key while the confirmation dialog is open. A comment
			// without content falls through to the default Back behaviour.
			if (getComment().hasContent()) {
				handleCanceling();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home gets the same rule as Back: confirm only with an empty back stack and a comment
		// that has content.
		if (isHomeMenu(item)
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (getComment().hasContent()) {
				handleCanceling();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCommentCreationRequested(Comment newComment) {
		getBackend().createNewComment(newComment);
	}

	@Override
	public void onCommentCreationSucceeded() {
		Toast.makeText(this, R.string.Die_Daten_wurden_erfolgreich_gesendet_,
				Toast.LENGTH_LONG).show();

		// A result is only set when the activity was started for one.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, null);
		}

		finish();
	}

	@Override
	public void onMessageOccurred(ApiRequestTask.IMessage message) {
		createAndShowDialog(message.getResourceIdentifier());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_LOGIN) {
			// Any result other than RESULT_OK, including the user leaving the login screen, closes
			// this activity.
			if (resultCode != RESULT_OK) {
				Log.d(getClass(), "No community access -> close comment activity");
				finish();
			}
		}
	}

	/**
	 * While NewCommentFragment is resumed, its comment is used. Otherwise the activity's own
	 * mComment is returned.
	 */
	private Comment getComment() {
		NewCommentFragment fragment = getFragment(NewCommentFragment.class);

		if (fragment != null && fragment.isResumed()) {
			return fragment.getComment();
		} else {
			return mComment;
		}
	}

	private void handleCanceling() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick Yes, which finishes the activity,
		// or No, which only closes the dialog.
		builder.setTitle(R.string.Eingabe_abbrechen)
				.setMessage(
						R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_)
				.setCancelable(false)
				.setPositiveButton(R.string.Ja,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(R.string.Nein,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private CommentBackendFragment getBackend() {
		return getFragment(CommentBackendFragment.class);
	}
}
