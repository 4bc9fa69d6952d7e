// Stand-in for Google Analytics v3's GoogleAnalytics: hands out a tracker, takes its settings and tells the opt-out; sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private final Tracker mTracker = new Tracker();

    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(Logger.LogLevel level) {
        }
    };

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Every tracking id gets one shared tracker here, while the library keeps one tracker for each
     * id.
     */
    public Tracker getTracker(String trackingId) {
        return mTracker;
    }

    public void setDryRun(boolean dryRun) {
    }

    private boolean mAppOptOut;

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public Logger getLogger() {
        return mLogger;
    }
}
