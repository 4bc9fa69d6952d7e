/*
 * Returns the device's Settings.Secure ANDROID_ID string, read through the context's content
 * resolver.
 */
package ru.tornevio.util;

import android.content.Context;

public class DeviceIdUtil {

    public static String getUniqueDeviceId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

}
