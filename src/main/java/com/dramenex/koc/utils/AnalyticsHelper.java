/*
 * Wraps one static Google Analytics tracker shared by the whole app. init creates it once from
 * R.xml.tracker_config. The send methods then record screen views and events through it, and the
 * Res variants first turn resource ids into strings. init must run before any send method, because
 * they use the tracker without checking it for null.
 */
package com.dramenex.koc.utils;

import android.content.Context;
import android.util.Log;

import com.dramenex.koc.R;

public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getName();
    /**
     * Shared by every caller and created only in init.
     */
    private static com.google.android.gms.analytics.Tracker tracker;

    /**
     * Creates the tracker if it does not exist yet.
     */
    public static synchronized void init(Context context) {
        // Synchronized, and the null check means repeated init calls keep the first tracker rather
        // than creating another.
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
            analytics.getLogger().setLogLevel(0);
            tracker = analytics.newTracker(R.xml.tracker_config);
        }
    }

    /**
     * set the screen name for current activity by resource id
     */
    public static void sendScreenNameRes(Context context, int screenNameResId) {
        String screenName = context.getString(screenNameResId);
        Log.i(TAG, "set Screen Name" + screenName);
        // The screen name stays set on the tracker, so later hits carry it too. The empty
        // ScreenViewBuilder hit then records the view.
        tracker.setScreenName(screenName);

        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends an event whose category, action and label are string resources.
     */
    public static void sendEventRes(Context context, int pCategoryResId, int pActionResId, int pLabelResId, long pValue) {
        String pCategory = context.getString(pCategoryResId);
        String pAction = context.getString(pActionResId);
        String pLabel = context.getString(pLabelResId);
        Log.i(TAG, "send event >> category:" + pCategory + "  action:" + pAction + " pLabel:" + pLabel + "  pValue:" + pValue);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(pCategory).setAction(pAction).setLabel(pLabel).setValue(pValue).build());
    }

    /**
     * set the screen name for current activity
     */
    public static void sendScreenName(String screenName) {
        Log.i(TAG, "set Screen Name: " + screenName);
        tracker.setScreenName(screenName);

        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends an event with the given category, action, label and value.
     */
    public static void sendEvent(String pCategory, String pAction, String pLabel, long pValue) {
        Log.i(TAG, "send event >> category: " + pCategory + "  action: " + pAction + " pLabel: " + pLabel + "  pValue: " + pValue);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(pCategory).setAction(pAction).setLabel(pLabel).setValue(pValue).build());
    }
}
