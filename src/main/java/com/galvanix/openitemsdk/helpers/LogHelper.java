package com.galvanix.openitemsdk.helpers;

import android.util.Log;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import java.util.HashMap;

/**
 * Logs a member's event with its code and type, to logcat and to the server log.
 */
public class LogHelper {

    private static final String TAG = LogHelper.class.getSimpleName();

    public static void log(String member, int code, String type, String message) {
        log(member, code, type, message, "");
    }

    public static void log(String member, int code, String type, String message, String details) {
        Log.i(TAG, "[" + member + "] " + code + " " + type + ": " + message + (details == null || details.isEmpty() ? "" : " " + details));
        HashMap<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("type", type);
        bodyParams.put("code", code);
        bodyParams.put("message", "[" + member + "] " + message);
        bodyParams.put("details", details);
        HttpClientHelper.volleyPOST(OpenItemData.getInstance().getBaseUrl() + "/Contacts/Log", bodyParams,
                result -> Log.d(TAG, "Server log: " + (result.Error == null ? "sent" : result.Error)));
    }
}
