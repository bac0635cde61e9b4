/*
 * Stand-in for Google Play services, play-services-analytics (package com.google.android.gms.analytics):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
