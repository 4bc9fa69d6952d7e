// Stand-in for Google Analytics v3's GoogleAnalytics: hands out trackers and keeps its settings; sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private boolean mDryRun;
    private boolean mAppOptOut;
    private Logger.LogLevel mLogLevel;

    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(Logger.LogLevel level) {
            mLogLevel = level;
        }
    };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker();
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public Logger getLogger() {
        return mLogger;
    }
}
