/*
 * Reads and writes single boolean flags in the app's default shared preferences, a separate file
 * from the one Config uses. Writes use apply, so they reach disk asynchronously.
 */
package com.gallelio.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferenceUtil {

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
