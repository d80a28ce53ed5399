/*
 * Writes exceptions and messages to the Android device log through one shared instance, created
 * lazily under the class lock.
 */
package com.galvanix.openitemsdk.utils;

import android.util.Log;

/**
 * Crash reporting, kept in the device log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static Crashlytics mInstance;

    public static synchronized Crashlytics getInstance() {
        if (mInstance == null)
            mInstance = new Crashlytics();
        return mInstance;
    }

    public void recordException(Throwable throwable) {
        // A null throwable is dropped without logging anything.
        if (throwable == null)
            return;
        // Concatenation turns a null message into the text "null", so the log call always gets a
        // string.
        Log.e(TAG, "" + throwable.getMessage(), throwable);
    }

    public void log(String message) {
        Log.i(TAG, "" + message);
    }

    public void log(int priority, String tag, String message) {
        // A null tag falls back to this class's own tag.
        Log.println(priority, tag == null ? TAG : tag, "" + message);
    }
}
