/*
 * Supplies a push registration token to an activity through TokenCallback. requestToken first
 * checks Google Play services; when they are missing it shows the system error dialog and reports
 * an empty token with false. Otherwise it uses the token cached in private preferences, or, if
 * none is cached, runs GcmTokenTask, whose background step fetchToken asks InstanceID for a token
 * and caches any non-empty result. setListener must be called before requestToken, because every
 * result path calls listener directly.
 */
package com.dramenex.koc.utils.notifictionUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class GcmTokenHelper {
    private final Logger logger = LoggerProvider.getInstance().getLogger(GcmTokenHelper.class);
    /**
     * Set through setListener; requestToken, the task and the cancel listener all invoke it
     * without a null check.
     */
    private TokenCallback listener;

    public interface TokenCallback {
        void onTokenReady(String token, Boolean result);
    }

    private void saveToken(Context context, String gcmToken) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("registration_id", gcmToken);
        editor.apply();
    }

    private String loadToken(Context context) {
        // Reads the same file and key that saveToken writes; a missing entry yields the empty
        // default.
        String gcmToken = getPrefs(context).getString("registration_id", "");
        if (gcmToken.isEmpty()) {
            logger.info(LOG_TAG, "Registration not found.");
            gcmToken = "";
        }
        return gcmToken;
    }
    private SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("GCM_INFO",Context.MODE_PRIVATE);
    }
    private static final String LOG_TAG = GcmTokenHelper.class.getName();
    public String fetchToken(Context context) {
        String gcmToken = "";
        try {
            logger.debug("AsynGetGcmToken  >> doInBackground");
            InstanceID instanceID = InstanceID.getInstance(context);
            // getToken does blocking network work, so callers run this off the main thread:
            // GcmTokenTask.doInBackground and RegistrationIntentService's worker.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            gcmToken = token;
            // Only non-empty tokens are cached, so after a failed or empty fetch requestToken
            // fetches again on its next call.
            if (!TextUtils.isEmpty(gcmToken)) {
                saveToken(context, gcmToken);
            }
        } catch (Exception e) {
            logger.error(
                    "Function AsynGetGcmToken>Error:" + e.toString());
        }
        // Returns the empty string when an exception was caught, and otherwise whatever getToken
        // returned, null included.
        return gcmToken;
    }
    public void requestToken(Activity activity) {
        Context context = activity;
        logger.debug("getGcmTokenStart()");
        if (checkPlayServices(activity)) {
            String registrationId = loadToken(context);
            if (
                    TextUtils.isEmpty(registrationId)) {
                GcmTokenTask getGcmTokenTask = new GcmTokenTask(context);
                getGcmTokenTask.execute();
            } else {
                // A cached token is reported at once with true, with no network call.
                listener.onTokenReady(registrationId, true);
            }
        } else {
            logger.debug("getGcmTokenStart() >> no google play");
            listener.onTokenReady("", false);
        }
    }

    public void setListener(TokenCallback callback) {
        listener = callback;
    }

    private class GcmTokenTask extends AsyncTask<String, Void, String> {
        private final Context context;

        private GcmTokenTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchToken(context);
        }

        @Override
        protected void onPostExecute(String gcmToken) {
            super.onPostExecute(gcmToken);
            logger.debug("AsynGetGcmToken result(gcmToken)=" + gcmToken);
            // A null token becomes empty, yet the result is still true, so true on this path only
            // means Play services were available, not that a token exists.
            if (TextUtils.isEmpty(gcmToken)) {
                gcmToken = "";
            }
            listener.onTokenReady(gcmToken, true);
        }
    }

    private final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
        /**
         * Dismisses the dialog and reports that no token is available.
         *
         * @param dialog The current dialog
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            listener.onTokenReady("", false);
        }
    };

    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        boolean available;
        if (resultCode != ConnectionResult.SUCCESS) {
            // Request code 30006 goes to the error dialog; if the user cancels it, cancelListener
            // reports an empty token with false.
            googleApiAvailability.showErrorDialogFragment(activity, resultCode, 30006, cancelListener);
            available = false;
        } else {
            available = true;
        }
        return available;
    }
}
