/*
 * Stand-in for Google Play services, play-services-analytics (package com.google.android.gms.analytics):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. It keeps every hit its trackers send; nothing goes to a server.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
        }
    };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The resource names the tracker configuration; it is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    synchronized void addHit(Map<String, String> hit) {
        hits.add(hit);
    }
}
