/*
 * On its worker thread, fetches a fresh token through GcmTokenHelper, which also caches it, then
 * subscribes that token to every topic in TOPICS under the "/topics/" prefix; any failure is
 * logged and dropped.
 */
package com.dramenex.koc.utils.notifictionUtils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Each name becomes "/topics/" plus the name, so "global" subscribes to "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = new GcmTokenHelper().fetchToken(this);
            subscribeToTopics(token);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }

    }

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
