/*
 * Stand-in for Google Play services, play-services-iid (package com.google.android.gms.iid):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Makes one random token per process and returns it for every request.
 */
public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private String token;

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
