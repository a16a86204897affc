package de.mirorix.saveoffline;

import android.app.ProgressDialog;
import android.content.Context;

import de.mirorix.framework.AsynchronousTask;

/**
 * Deletes the files of the given descriptions in the background while a progress dialog shows,
 * then tells the listener on the UI thread. The tile database is closed first, as its file may
 * be among them; it is opened again when next needed.
 */
public class DeleteFilesTask extends AsynchronousTask<FileDescription, Void, Void> {

	public interface FilesDeletedListener {
		public void onFilesDeleted();
	}

	private final Context mContext;
	private final FilesDeletedListener mListener;
	private ProgressDialog mProgressDialog;

	public DeleteFilesTask(Context context, FilesDeletedListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected Void doInBackground(FileDescription... descriptions) {
		TileDatabaseConnection.instance().close();
		for (FileDescription description : descriptions) {
			description.deleteFiles();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mListener != null) {
			mListener.onFilesDeleted();
		}
	}
}
