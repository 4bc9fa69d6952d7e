/*
 * Reads and writes the app's default SharedPreferences by resource id, turning each id into its
 * key string before every access. getDefault builds a fresh wrapper on every call, so callers
 * share no state beyond the preferences file itself.
 */
package eu.branebex.labs.android.robotools.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default SharedPreferences, keyed by string resources: the key is context.getString(resId),
 * so values are shared with the Preference screens that use the same strings.
 */
public class RTPrefs
{
    private final Context context;
    private final SharedPreferences prefs;

    private RTPrefs(Context context)
    {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static RTPrefs getDefault(Context context)
    {
        return new RTPrefs(context);
    }

    public int getInt(int keyResId, int defValue)
    {
        return prefs.getInt(context.getString(keyResId), defValue);
    }

    public void setInt(int keyResId, int value)
    {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getInt that follows already sees the new value.
        prefs.edit().putInt(context.getString(keyResId), value).apply();
    }

    public String getString(int keyResId, String defValue)
    {
        return prefs.getString(context.getString(keyResId), defValue);
    }
}
