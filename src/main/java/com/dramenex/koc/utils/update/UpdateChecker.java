/*
 * Asks the server whether the installed version needs an update and acts on the answer.
 * checkVersion reads the local version name and starts CheckVersionTask, which queries MemberApi
 * in the background with the session token. Back on the main thread, the result code picks an
 * optional update dialog, a forced update dialog or a direct callback. Accepting either dialog
 * starts UpdateService with the app name and the download URL built from the reply. setListener
 * must be called first, since the result paths call listener without a null check.
 */
package com.dramenex.koc.utils.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.ApiStatus;
import com.dramenex.koc.utils.api.MemberApi;

public class UpdateChecker {
    // Version check response codes
    private static final int RESULT_NO_NEED_UPDATE = 1;
    /**
     * Any code other than these three falls to the default branch and reports false.
     */
    private static final int RESULT_NEED_OPTIONAL_UPDATE = 3;
    private static final int RESULT_NEED_FORCE_UPDATE = 4;

    private final Context context;
    private UpdateCallback listener;
    /**
     * Written in onPostExecute before either dialog is shown, and read by startUpdateService when
     * a positive button is pressed.
     */
    private String downloadUrl;

    public interface UpdateCallback {
        void onUpdateChecked(boolean isSuccess);
    }

    public UpdateChecker(Context context) {
        this.context = context;
    }

    private void startUpdateService(Context context) {
        Log.d(LOG_TAG, "startUpdateService(Context context)");
        Intent updateIntent = new Intent(context, UpdateService.class);
        updateIntent.putExtra("appName", context.getString(R.string.app_name));
        updateIntent.putExtra("downloadURL", downloadUrl);
        context.startService(updateIntent);
    }

    private String getCurrentVersion() {
        // Stays empty if the package lookup fails, and the empty name is then still sent to the
        // server.
        String result = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            result = info.versionName;
            Log.d(LOG_TAG, "getCurrentVersion() >> versionName:" + result);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "getCurrentVersion() Error:" + e.toString());
        }
        return result;
    }

    private void showOptionalUpdateDialog() {
        AlertDialog.Builder builder;
        ContextThemeWrapper dialogTheme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            dialogTheme = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }
        builder = new AlertDialog.Builder(dialogTheme);
        builder.setTitle(R.string.update_dialog_title);
        builder.setMessage(R.string.update_dialog_has_update_content);
        builder.setPositiveButton(context.getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startUpdateService(context);
                // Both buttons report true, so the caller goes on whether or not the download was
                // started.
                listener.onUpdateChecked(true);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onUpdateChecked(true);
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showForceUpdateDialog() {
        ContextThemeWrapper dialogTheme;
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            dialogTheme = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }
        builder = new AlertDialog.Builder(dialogTheme);
        // Unlike the optional dialog, this one has no title, no cancel button and never calls
        // listener, so the caller gets no result on this path.
        builder.setMessage(R.string.update_dialog_must_update_content);
        builder.setPositiveButton(context.getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startUpdateService(context);
            }
        });
        // With cancel disabled and only the submit button, the dialog can only be left by starting
        // the download.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void checkVersion() {
        String versionName = getCurrentVersion();
        new CheckVersionTask().execute(versionName);
    }

    private class CheckVersionTask extends AsyncTask<String, Void, ApiStatus> {
        @Override
        protected ApiStatus doInBackground(String... params) {
            Log.i(LOG_TAG, "AsynCheckAppVersion >>  doInBackground");
            // doInBackground runs on a worker thread; the stored session token and the version
            // name are the only inputs to the query.
            String token = UserSession.getToken(context);
            return MemberApi.checkAppVersion(params[0], token);
        }

        @Override
        protected void onPostExecute(ApiStatus apiStatus) {
            super.onPostExecute(apiStatus);
            // A non-activity context skips this check; a finishing activity ends the task here
            // with no dialog and no listener call.
            if (context instanceof Activity && (((Activity) context).isFinishing())) {
                //Activity已经被销毁
                Log.e(LOG_TAG, "Function AsynCheckAppVersion>>onPostExecute:Activity isFinishing()");
                return;
            }
            int updateResult = apiStatus.getCode();
            // The message field carries the download path, which is joined to a fixed server
            // prefix.
            String downloadPath = apiStatus.getMessage();
            Log.i(LOG_TAG, "AsynCheckAppVersion >>  onPostExecute:responseCode=" + updateResult);
            downloadUrl = "http://downloads.example:18287" + downloadPath;
            // Example: code 3 shows the optional dialog, 4 the forced dialog, 1 reports true at
            // once, and any other code, for example 0, reports false.
            switch (updateResult) {
                case RESULT_NEED_OPTIONAL_UPDATE:
                    showOptionalUpdateDialog();
                    break;
                case RESULT_NEED_FORCE_UPDATE:
                    showForceUpdateDialog();
                    break;
                case RESULT_NO_NEED_UPDATE:
                    listener.onUpdateChecked(true);
                    break;
                default:
                    listener.onUpdateChecked(false);
            }
        }
    }

    private static final String LOG_TAG = UpdateChecker.class.getName();

    public void setListener(UpdateCallback callback) {
        listener = callback;
    }
}
