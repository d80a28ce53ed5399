package com.galvanix.accesscontrol;

import android.content.Context;
import android.util.Log;

import com.galvanix.openitemsdk.helpers.BuildHelper;

/**
 * Push set-up for devices without Google Play services. The app carries no Huawei push kit, so
 * on such a device it runs without push messages and says so in the log.
 */
public class HMSHelper {

    private static final String TAG = "HMSPushKit";

    public static void initHMS(Context context) {
        if (context == null) return;
        if (BuildHelper.isHuaweiOSDevice(context)) {
            Log.i(TAG, "Huawei device: push kit not available in this build, push messages are off.");
        } else {
            Log.i(TAG, "No push service on this device, push messages are off.");
        }
    }
}
