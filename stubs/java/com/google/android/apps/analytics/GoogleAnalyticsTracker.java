package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker library, which no registry here serves. It has only the
 * members AnalyticsService calls, logs each call under the tag "GoogleAnalyticsTracker" and sends
 * nothing.
 */
public class GoogleAnalyticsTracker {
    public static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "startNewSession " + accountId + " " + dispatchPeriod);
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "trackEvent " + category + "|" + action + "|" + label + "|" + value);
    }

    public void stopSession() {
        Log.i(TAG, "stopSession");
    }
}
