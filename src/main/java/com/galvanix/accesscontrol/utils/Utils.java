/*
 * Static helpers for an activity. Sign-out goes through the application object and does nothing
 * for a null activity. The NFC check needs both the system feature and a default adapter, and
 * gives false for a null context.
 */
package com.galvanix.accesscontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.galvanix.accesscontrol.AccessControlApplication;

public class Utils {

    /**
     * Signs the user out through the application, which opens the launch screen.
     */
    public static void signout(Activity activity) {
        if (activity == null) return;
        ((AccessControlApplication) activity.getApplication()).signOut();
    }

    public static boolean hasNFC(Context context) {
        if (context == null) return false;
        // The feature flag alone is not enough, because getDefaultAdapter can still return null,
        // so both checks must pass.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                && NfcAdapter.getDefaultAdapter(context) != null;
    }
}
