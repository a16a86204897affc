/*
 * Resolves a navigation item's uri and title into an Intent through NavigationItemsHelper inside
 * doInBackground, then starts that Intent from the task's activity in onPostExecute. Only the
 * first parameter passed to the task is used.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.utils.Log;

public class ResolveUriTask extends LoadWithProgressTask<NavigationItem, Void, Intent> {

    public ResolveUriTask(Activity activity) {
        super(activity);
    }

    @Override
    protected void onDialogCancelled() {
        // Cancelling the progress dialog also requests cancellation of the task, allowing
        // interruption.
        this.cancel(true);
    }

    @Override
    protected Intent doInBackground(NavigationItem... params) {
        String uri = params[0].getUri();
        Intent result = NavigationItemsHelper.getIntentFromUri(getActivity(), uri, params[0].getTitle());

        // A null result is only logged, and onPostExecute then starts nothing.
        if (result != null) {
            Log.e(this.getClass(), "trying to start activity " + result.toUri(0) + " for uri " + uri);
        } else {
            Log.e(this.getClass(), "no intent found for uri " + uri);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Intent result) {
        super.onPostExecute(result);

        if (result != null) {
            try {
                // The int stored under this key becomes the request code, so the caller's
                // onActivityResult can recognise the reply.
                if (result.hasExtra("ACTIVITY_RESULT_KEY")) {
                    getActivity().startActivityForResult(result,
                            result.getIntExtra("ACTIVITY_RESULT_KEY", 0));
                } else {
                    getActivity().startActivity(result);
                }
            } catch (Exception e) {
                // Keine Activity vorhanden um Intent zu handeln
                Toast.makeText(getActivity(), R.string.no_activity_found_msg, Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            }
        }
    }
}
