/*
 * Stand-in for Google Play services, play-services-base (package com.google.android.gms.common):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
