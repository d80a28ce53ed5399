package com.galvanix.openitemsdk.helpers;

import android.util.Log;

/**
 * Logs a member's event with its code and type.
 */
public class LogHelper {

    private static final String TAG = LogHelper.class.getSimpleName();

    public static void log(String member, int code, String type, String message) {
        log(member, code, type, message, "");
    }

    public static void log(String member, int code, String type, String message, String details) {
        Log.i(TAG, "[" + member + "] " + code + " " + type + ": " + message + (details == null || details.isEmpty() ? "" : " " + details));
    }
}
