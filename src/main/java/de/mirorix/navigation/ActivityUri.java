package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.application.AppProperties;

/**
 * Opens one activity for the uri "menu://" + identifier. The uri must match exactly, so that
 * e.g. "menu://skiresorts" does not take "menu://skiresortsList".
 */
public class ActivityUri<T> extends NavigationUri {

	private final Class<T> mActivity;
	private final boolean mPutHeader;
	private final int mHeaderResId;
	private final int mMode;

	public ActivityUri(String identifier, Class<T> activity) {
		this(identifier, activity, false);
	}

	/** With putHeader, the menu title is handed on as "headerText". */
	public ActivityUri(String identifier, Class<T> activity, boolean putHeader) {
		this(identifier, activity, putHeader, 0, -1);
	}

	/** The string headerResId is handed on as "headerText"; a mode other than -1 as ACTIVITY_MODE. */
	public ActivityUri(String identifier, Class<T> activity, int headerResId, int mode) {
		this(identifier, activity, false, headerResId, mode);
	}

	private ActivityUri(String identifier, Class<T> activity, boolean putHeader, int headerResId, int mode) {
		super("menu://" + identifier);
		mActivity = activity;
		mPutHeader = putHeader;
		mHeaderResId = headerResId;
		mMode = mode;
	}

	@Override
	public boolean canHandleUri(String uri) {
		return mScheme.equals(uri);
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(activity, mActivity);
		if (mPutHeader) {
			intent.putExtra("headerText", header);
		} else if (mHeaderResId != 0) {
			intent.putExtra("headerText", activity.getString(mHeaderResId));
		}
		if (mMode != -1) {
			intent.putExtra(AppProperties.ACTIVITY_MODE_KEY, mMode);
		}
		return intent;
	}
}
