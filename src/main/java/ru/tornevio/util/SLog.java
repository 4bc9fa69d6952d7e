/*
 * Sends all logging through one place so debug and info output can be switched off by build type.
 */
package ru.tornevio.util;

import android.util.Log;

import ru.tornevio.BuildConfig;

/**
 * android.util.Log wrapper. Debug and info lines are written only in debug builds; errors always.
 */
public class SLog {

    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is a compile-time constant, so in release builds this call is compiled
        // away.
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

}
