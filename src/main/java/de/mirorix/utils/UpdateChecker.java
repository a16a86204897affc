/*
 * Checks a remote version against the installed one and offers an update dialog when the remote
 * one is newer. execute gates on three conditions, stamps the check time, reads the installed
 * version code and hands it to CheckVersionTask. That task's background step fetches VersionInfo
 * through OAApiV1, and its completion step compares the codes and calls showUpdateAvailableDialog.
 * The dialog's buttons open the store listing (falling back to WebViewActivity with the Play web
 * page), switch future checks off, or just close. The stored activity is used for the package
 * lookup, string resources, building the dialog and starting activities.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.Setting;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.ProjectConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UpdateChecker {
    private final Activity mActivity;

    public UpdateChecker (Activity callingActivity){
        mActivity = callingActivity;
    }

    public void execute(){
        // All three must hold: checks allowed in Setting, Setting's timing test passed, and Wi-Fi
        // available; otherwise execute does nothing at all.
        if (Setting.app().updateCheckAllowed() && Setting.app().timeToUpdate() && NetworkUtils.isWifiAvailable()) {
            // Stored before the request starts, so the check is recorded even when the fetch later
            // yields null.
            Setting.app().setLastTimeOfUpdateCheck(System.currentTimeMillis());
            final int versionCode = getVersionCode();
            new CheckVersionTask().runOnThreadPool(new Integer[]{versionCode});
        }
    }

    private String getPackageName (){
        return mActivity.getPackageName();
    }

    private int getVersionCode(){
        int versionCode = 0;
        PackageInfo packageInfo;
        try {
            // If the package lookup fails, the result stays 0, so any positive remote version code
            // then counts as newer.
            packageInfo = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.i(getClass(), "current version code: " + versionCode);
        return versionCode;
    }


    private void showUpdateAvailableDialog(ProjectConfiguration.VersionInfo versionInfo){
        String message = mActivity.getString(R.string.Neue_Version_verfuegbar);
        // The change log follows a bold heading as HTML and is rendered by Html.fromHtml below, so
        // markup in it is interpreted.
        if (versionInfo.hasChangeLog()) {
            message += "<br/><br/><b>" + mActivity.getString(R.string.Neue_Funktionen) + "</b><br/>" + versionInfo.getChangeLog();
            }
        TextView textView = new TextView(mActivity);
        textView.setText(Html.fromHtml(message));
        textView.setPadding(32, 32, 32, 32);
        textView.setTextSize(18f);
        textView.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so back presses and outside taps do not close it; the user must pick one
        // of the three buttons.
        builder.setTitle(R.string.Update_verfügbar).setView(textView)
                .setCancelable(false).setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName()));
                            Log.i(getClass(), "trying to start market activity");
                            mActivity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e){
                            Intent intent = new Intent(mActivity, WebViewActivity.class);

                            try {
                                intent.putExtra("url", URLDecoder.decode("https://play.google.com/store/apps/details?id=" + getPackageName(), "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            try {
                                Log.i(getClass(), "trying to start web view activity");
                                mActivity.startActivity(intent);
                            } catch( Exception e1 )
                            {
                                e1.printStackTrace();
                            }
                        }
                    }
                }).setNegativeButton(
                        R.string.Dialog_nie_mehr_zeigen,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                // Turns checks off persistently, since execute tests
                                // updateCheckAllowed first; nothing in this class turns it back
                                // on.
                                Setting.app().setUpdateCheckAllowed(false);
                            }
                        })
                .setNeutralButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id){
                        // Only closes the dialog; a later execute call still has to pass Setting's
                        // timing test before checking again.
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog
        builder.create().show();
    }

    private class CheckVersionTask extends AsynchronousTask<Integer, Void, ProjectConfiguration.VersionInfo> {
        private int mVersionCode;
        @Override
        protected ProjectConfiguration.VersionInfo doInBackground(Integer... params) {
            // The installed code arrives as the single parameter and is kept in a field so that
            // onPostExecute can compare against it.
            mVersionCode = params[0];
            OAApiV1 api = OAApiV1.instance(mActivity);
            return api.getVersionInfoFromWeb();
        }

        @Override
        protected void onPostExecute(ProjectConfiguration.VersionInfo result) {
            // A null result means the fetch failed and is only logged. For example, installed 12
            // and remote 13 shows the dialog, while a remote 12 or 11 shows nothing.
            if (result == null) {
                Log.d(getClass(), "Getting version info failed.");
            } else {
                int marketVersionCode = result.getVersionCode();
                if (mVersionCode < marketVersionCode) {
                    showUpdateAvailableDialog(result);
                }
            }
        }
    }
}
