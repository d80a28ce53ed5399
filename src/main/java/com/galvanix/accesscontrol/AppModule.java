package com.galvanix.accesscontrol;

import android.util.Log;

/**
 * App-wide debug logging, tagged by class and method.
 */
public class AppModule {

    public static void debug(String tag, String method, String message) {
        Log.d(tag, "[" + method + "] " + message);
    }
}
