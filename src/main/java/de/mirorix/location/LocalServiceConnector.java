package de.mirorix.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to the local service and hands it the options once connected; the context is the binding one.
 */
public class LocalServiceConnector implements ServiceConnection {
	private LocalServiceOptions mOptions;
	private boolean mBound;

	public LocalServiceConnector(Context context, LocalServiceOptions options) {
		mOptions = options;
	}

	public boolean isBoundToService() {
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		((LocalService.LocalBinder) binder).getService().setOptions(mOptions);
		mBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBound = false;
	}
}
