/*
 * Builds a support email and hands it to a chooser of mail apps. sendMailWithComplexName wraps
 * sendSupportEmailWithContext with a progress dialog and a default subject; both read the caller's
 * map through value, so missing keys become empty text.
 */
package com.galvanix.accesscontrol.modules.registration.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.ui.dialog.ProgressDialog;
import com.galvanix.openitemsdk.utils.Crashlytics;

import java.util.HashMap;

/**
 * Support emails from the registration screens: phone number and complex (estate) name go into
 * the mail so that support can find the resident.
 */
public class SupportHelper {

    public static void sendMailWithComplexName(Activity activity, HashMap<String, String> details, ProgressDialog progress) {
        if (activity == null) return;
        progress.setTitle(activity.getString(R.string.email_support_heading));
        progress.setMessage(activity.getString(R.string.support_email_chooser));
        progress.show();
        try {
            // A subject the caller already put in the map wins; otherwise one is built from app
            // name, registration request text and client name joined by " - " and stored in that
            // same map.
            if (!details.containsKey("subject")) {
                details.put("subject", String.format("%s - %s - %s", activity.getString(R.string.app_name),
                        activity.getString(R.string.registration_request), value(details, "clientName")));
            }
            sendSupportEmailWithContext(activity, details);
        } finally {
            // The dialog is dismissed even if sending throws, and only while it is still showing.
            if (progress.isShowing()) progress.dismiss();
        }
    }

    public static void sendSupportEmailWithContext(Activity activity, HashMap<String, String> details) {
        if (activity == null) return;
        // The device's manufacturer, model and Android release follow the formatted text after a
        // blank line.
        String body = activity.getString(R.string.support_email_body, value(details, "phoneNumber"), value(details, "clientName"))
                + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
        // An ACTION_SENDTO intent with a bare mailto: URI limits the chooser to apps that handle
        // email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, value(details, "subject"));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.support_email_chooser)));
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
        }
    }

    private static String value(HashMap<String, String> details, String key) {
        String value = details == null ? null : details.get(key);
        return value == null ? "" : value;
    }
}
