package com.galvanix.openitemsdk.helpers;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, "" + message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, "" + message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, "" + message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, "" + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, "" + message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable, boolean report) {
        Log.e(tag, "" + message, throwable);
    }
}
