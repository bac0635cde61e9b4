/*
 * Stand-in for Google Play services, play-services-base (package com.google.android.gms.common):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Play services are always there: every check answers {@link ConnectionResult#SUCCESS}.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Shows nothing (there is no error to resolve) and returns false.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
