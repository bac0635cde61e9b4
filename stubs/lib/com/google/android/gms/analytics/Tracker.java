/*
 * Stand-in for Google Play services, play-services-analytics (package com.google.android.gms.analytics):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a hit by adding it, with the current screen name under "&cd", to its
 * {@link GoogleAnalytics} and logging it.
 */
public class Tracker {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Tracker.class);

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        analytics.addHit(hit);
        logger.info("analytics hit {}", hit);
    }
}
