/*
 * Writes debug messages to Logger, with the method name and a space before each message.
 */
package com.galvanix.openitemsdk.workitemlist;

import com.galvanix.openitemsdk.helpers.Logger;

public class WorkItemModule {

    public static void debug(String tag, String method, String message) {
        Logger.d(tag, method + " " + message);
    }
}
