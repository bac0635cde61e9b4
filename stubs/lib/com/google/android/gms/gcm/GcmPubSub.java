/*
 * Stand-in for Google Play services, play-services-gcm (package com.google.android.gms.gcm):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Topic subscriptions are only logged: there is no messaging server.
 */
public class GcmPubSub {

    private static final Logger logger = LoggerFactory.getLogger(GcmPubSub.class);
    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("no registration token");
        }
        logger.info("subscribe {} to {}", registrationToken, topic);
    }
}
