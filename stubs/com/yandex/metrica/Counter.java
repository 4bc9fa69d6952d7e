// Stand-in for Yandex Metrica's Counter: accepts activity and event reports and sends nothing.
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

public class Counter {

    private static final Counter sInstance = new Counter();

    public static void initialize(Context context) {
    }

    public static Counter sharedInstance() {
        return sInstance;
    }

    public void onResumeActivity(Activity activity) {
    }

    public void onPauseActivity(Activity activity) {
    }

    /**
     * Events are dropped, unlike Metrica, which sends them.
     */
    public void reportEvent(String event) {
    }
}
