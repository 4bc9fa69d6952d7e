// Stand-in for Crashlytics: accepts start and log calls, logs locally and sends no reports.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Empty: the real SDK starts crash reporting.
     */
    public static void start(Context context) {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
