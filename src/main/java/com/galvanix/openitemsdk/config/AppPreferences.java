/*
 * Lazily created singleton that reads strings from the app's default SharedPreferences. The
 * preferences are fetched on each call through OpenItemSDK's stored context, so OpenItemSDK.init
 * must have run before getString.
 */
package com.galvanix.openitemsdk.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvanix.openitemsdk.OpenItemSDK;

/**
 * The app's default SharedPreferences.
 */
public class AppPreferences {

    private static AppPreferences mInstance;

    public static synchronized AppPreferences getInstance() {
        if (mInstance == null)
            mInstance = new AppPreferences();
        return mInstance;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(OpenItemSDK.getContext());
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }
}
