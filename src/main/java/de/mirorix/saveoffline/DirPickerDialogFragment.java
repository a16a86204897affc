/*
 * Lets the user walk the file system one directory at a time and pick one. showDirectory lists the
 * non-hidden subdirectories of mCurrentDirectory, sorted, with ".." on top when there is a parent,
 * and puts the path in the title. OK reports the current path to the set listener, or else to the
 * activity. The current path is saved with the instance state, so a recreated dialog reopens where
 * the user was.
 */
package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the file system and pick a directory: the list shows ".." and the
 * subdirectories of the current one, the title its path, OK picks it.
 */
public class DirPickerDialogFragment extends DialogFragment {

	public interface DirPickerDialogFragmentListener {
		public void onDirectorySelected(String directory);
	}

	/**
	 * One key serves both the start argument and the saved state.
	 */
	private static final String ARG_DIRECTORY = "directory";
	private static final String PARENT = "..";

	private DirPickerDialogFragmentListener mListener;
	private File mCurrentDirectory;
	private ArrayAdapter<String> mAdapter;
	private AlertDialog mDialog;

	/** Starts at the given directory instead of the external storage's root. */
	public static DirPickerDialogFragment newInstance(String directory) {
		DirPickerDialogFragment fragment = new DirPickerDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DIRECTORY, directory);
		fragment.setArguments(args);
		return fragment;
	}

	public void setDirPickerDialogFragmentListener(DirPickerDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String start = null;
		// Saved state is read before the arguments, so the directory reached by navigating
		// survives recreation.
		if (savedInstanceState != null) {
			start = savedInstanceState.getString(ARG_DIRECTORY);
		} else if (getArguments() != null) {
			start = getArguments().getString(ARG_DIRECTORY);
		}
		// A missing path, or one that is not a directory, starts at the external storage root
		// instead.
		mCurrentDirectory = start != null && new File(start).isDirectory() ? new File(start) : Environment.getExternalStorageDirectory();

		ListView listView = new ListView(getActivity());
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mAdapter.getItem(position);
				// At the file-system root getParentFile() returns null, and the null check then
				// ignores the tap.
				File next = PARENT.equals(name) ? mCurrentDirectory.getParentFile() : new File(mCurrentDirectory, name);
				if (next != null) {
					showDirectory(next);
				}
			}
		});

		// The dialog is built before showDirectory runs, because showDirectory sets the title on
		// mDialog.
		mDialog = new AlertDialog.Builder(getActivity()).setTitle(mCurrentDirectory.getAbsolutePath()).setView(listView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DirPickerDialogFragmentListener listener = mListener;
						// after a rotation the listener is gone, but the activity is it
						if (listener == null && getActivity() instanceof DirPickerDialogFragmentListener) {
							listener = (DirPickerDialogFragmentListener) getActivity();
						}
						if (listener != null) {
							listener.onDirectorySelected(mCurrentDirectory.getAbsolutePath());
						}
					}
				}).setNegativeButton(R.string.Abbrechen, null).create();
		showDirectory(mCurrentDirectory);
		return mDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The path saved here is what onCreateDialog reads back first.
		outState.putString(ARG_DIRECTORY, mCurrentDirectory.getAbsolutePath());
	}

	private void showDirectory(File directory) {
		mCurrentDirectory = directory;
		List<String> names = new ArrayList<String>();
		// listFiles() returns null for a directory it cannot read, and the list then holds at most
		// "..".
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !child.isHidden()) {
					names.add(child.getName());
				}
			}
		}
		// Sorting happens before ".." is inserted, so ".." always stays first.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (directory.getParentFile() != null) {
			names.add(0, PARENT);
		}
		// The adapter is refilled in place, so the ListView and its click handler keep working
		// with the new entries.
		mAdapter.clear();
		for (String name : names) {
			mAdapter.add(name);
		}
		mDialog.setTitle(directory.getAbsolutePath());
	}
}
