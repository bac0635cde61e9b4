/*
 * Stand-in for Google Play services, play-services-iid (package com.google.android.gms.iid):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A start intent with the action {@code com.google.android.gms.iid.InstanceID} calls
 * {@link #onTokenRefresh()} on the main thread, then the service stops.
 */
public class InstanceIDListenerService extends Service {

    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
