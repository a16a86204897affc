package de.mirorix.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * A task that shows its progress while it runs: a progress dialog with a message on the given
 * activity, or, when an action bar activity is given, the indeterminate progress spinner of its
 * action bar. Closing the dialog calls {@link #onDialogCancelled()}. Subclasses that override
 * onPreExecute, onPostExecute or onCancelled call the super method.
 */
public abstract class LoadWithProgressTask<Params, Progress, Result> extends AsynchronousTask<Params, Progress, Result> {

	private Activity mActivity;
	private SherlockFragmentActivity mActionBarActivity;
	private int mMessageResId;
	private ProgressDialog mProgressDialog;

	public LoadWithProgressTask(Activity activity) {
		this(activity, R.string._Wird_geladen_____);
	}

	public LoadWithProgressTask(Activity activity, int messageResId) {
		mActivity = activity;
		mMessageResId = messageResId;
	}

	public LoadWithProgressTask(Activity activity, SherlockFragmentActivity actionBarActivity) {
		this(activity);
		mActionBarActivity = actionBarActivity;
	}

	/** Called on the UI thread when the user closes the progress dialog. */
	protected abstract void onDialogCancelled();

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/** Whether progress is shown when the task starts: only with an activity that is not finishing. */
	protected boolean showProgress() {
		return mActivity != null && !mActivity.isFinishing();
	}

	@Override
	protected void onPreExecute() {
		if (showProgress()) {
			if (mActionBarActivity != null) {
				mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(mMessageResId), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								onDialogCancelled();
							}
						});
			}
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		hideProgress();
	}

	@Override
	protected void onCancelled() {
		hideProgress();
	}

	protected void hideProgress() {
		if (mActionBarActivity != null) {
			mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
		}
		if (mProgressDialog != null) {
			// The activity may be gone already, and with it the dialog's window.
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mProgressDialog = null;
		}
	}
}
