/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which is not published.
 * Only the members the app calls; it reports the device model that Build gives (a test sets it).
 */
package com.rscja.team.qcom;

import android.os.Build;

public class DeviceConfiguration_qcom {

    public static String getModel() {
        return Build.MODEL;
    }
}
