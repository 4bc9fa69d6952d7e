// Stand-in for Google Analytics v3's GoogleAnalytics: hands out a tracker and takes its settings; sends nothing.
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

    public Tracker getTracker(String trackingId) {
        return mTracker;
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Logger getLogger() {
        return mLogger;
    }
}
