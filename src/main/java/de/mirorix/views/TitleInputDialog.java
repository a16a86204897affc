/*
 * Asks for a title in an AlertDialog holding a single-line EditText. The dialog is configured
 * through chained setters and created by show. After show, the positive button's listener is
 * replaced so a click can keep the dialog open. An empty trimmed title does nothing, and a title
 * refused by the acceptor shows a toast. Otherwise the dialog is dismissed and the trimmed title
 * goes to the listener. The negative button, and any other cancel of the dialog, reaches the
 * cancel listener.
 */
package de.mirorix.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Dialog asking for a title. The dialog stays open while the title is empty or refused by the
 * {@link ITitleInputAcceptor}.
 */
public class TitleInputDialog {

	public interface ITitleInputListener {
		void onTitleEntered(String title);
	}

	public interface ITitleInputAcceptor {
		boolean acceptTitle(String title);
	}

	public interface ICancelListener {
		void onInputCanceled();
	}

	private final Activity mActivity;
	private final ITitleInputListener mListener;
	private ITitleInputAcceptor mAcceptor;
	private ICancelListener mCancelListener;
	/**
	 * 0 means the dialog gets no title.
	 */
	private int mCaptionResId = 0;
	private int mConfirmCaptionResId = R.string.ok;

	/**
	 * Private, so create is the only entry point; the listener is fixed there and must not be
	 * null, since a confirmed title is passed to it without a check.
	 */
	private TitleInputDialog(Activity activity, ITitleInputListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public static TitleInputDialog create(Activity activity, ITitleInputListener listener) {
		return new TitleInputDialog(activity, listener);
	}

	public TitleInputDialog setTitleAcceptor(ITitleInputAcceptor acceptor) {
		mAcceptor = acceptor;
		return this;
	}

	/** Called when the dialog closes without a title. */
	public TitleInputDialog setCancelListener(ICancelListener cancelListener) {
		mCancelListener = cancelListener;
		return this;
	}

	public TitleInputDialog setCaption(int captionResId) {
		mCaptionResId = captionResId;
		return this;
	}

	public TitleInputDialog setConfirmCaption(int confirmCaptionResId) {
		mConfirmCaptionResId = confirmCaptionResId;
		return this;
	}

	public void show() {
		final EditText input = new EditText(mActivity);
		input.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setView(input)
				.setPositiveButton(mConfirmCaptionResId, null)
				.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// cancel rather than dismiss, so the OnCancelListener below runs and the
						// cancel listener is told.
						d.cancel();
					}
				});
		if (mCaptionResId != 0) {
			builder.setTitle(mCaptionResId);
		}
		final AlertDialog dialog = builder.create();
		// Runs for the negative button and for any other cancel of the dialog, but not for dismiss
		// after a confirmed title.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (mCancelListener != null) {
					mCancelListener.onInputCanceled();
				}
			}
		});
		// getButton is called only after show, once the dialog's buttons exist.
		dialog.show();
		// Replaces the button's closing click, so a refused title keeps the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: "  Sommer " is reported as "Sommer"; input of spaces only trims to ""
				// and the click is ignored.
				String title = input.getText().toString().trim();
				if (title.length() == 0) {
					return;
				}
				if (mAcceptor != null && !mAcceptor.acceptTitle(title)) {
					// The input stays as typed so the user can change it.
					Toast.makeText(mActivity, R.string.Dieser_Name_ist_bereits_vergeben, Toast.LENGTH_SHORT).show();
					return;
				}
				// Dismissed before the listener is called; dismiss does not run the cancel
				// listener.
				dialog.dismiss();
				mListener.onTitleEntered(title);
			}
		});
	}
}
