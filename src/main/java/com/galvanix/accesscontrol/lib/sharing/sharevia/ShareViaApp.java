/*
 * Base class that turns the bundle's recipient, subject and message into an intent through each
 * subclass's buildIntent, then starts it and returns any exception instead of throwing. Subclasses
 * use the static helpers in register to decide whether their channel is available, using the SDK's
 * stored context.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvanix.openitemsdk.OpenItemSDK;

/**
 * What the share channels have in common: finding their app and starting it.
 */
abstract class ShareViaApp implements IShareVia {
    static final String EXTRA_RECIPIENT_NUMBER = "EXTRA_RECIPIENT_NUMBER";
    static final String EXTRA_RESULT = "EXTRA_RESULT";
    static final String EXTRA_RECIPIENT_SUBJECT = "EXTRA_RECIPIENT_SUBJECT";

    abstract Intent buildIntent(String recipient, String subject, String message);

    @Override
    public Throwable onShare(Context context, Bundle extras) {
        try {
            // Missing keys or a null bundle become empty strings, so buildIntent never sees null.
            Intent intent = buildIntent(value(extras, EXTRA_RECIPIENT_NUMBER), value(extras, EXTRA_RECIPIENT_SUBJECT), value(extras, EXTRA_RESULT));
            // Starting an activity from a non-activity context requires NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return null;
        } catch (Exception ex) {
            // Any failure, such as no app for the intent, is handed back to the caller.
            return ex;
        }
    }

    /**
     * Returns false when the SDK has no context yet, as well as when the package is absent.
     */
    static boolean isInstalled(String packageName) {
        Context context = OpenItemSDK.getContext();
        if (context == null) {
            return false;
        }

        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean canHandle(Intent intent) {
        Context context = OpenItemSDK.getContext();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Keeps only ASCII digits: "+44 20 7946 0000" gives "442079460000"; null gives "".
     */
    static String digitsOnly(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static String value(Bundle extras, String key) {
        String value = extras == null ? null : extras.getString(key);
        return value == null ? "" : value;
    }
}
