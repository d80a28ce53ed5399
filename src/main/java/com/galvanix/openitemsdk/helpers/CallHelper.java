package com.galvanix.openitemsdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class CallHelper {

    private static final String TAG = CallHelper.class.getSimpleName();

    /**
     * Encodes a phone number for use in URIs
     * - Removes spaces
     * - Prefixes numbers starting with country code 27 with a "+"
     * - URI-encodes the result
     * @param phoneNumber Phone number to encode
     * @return Encoded phone number
     */
    public static String encodePhoneNumber(final String phoneNumber) {
        // phoneNumber must be non-null. Example: "27 82 123 4567" -> "+27821234567", and
        // Uri.encode then turns the "+" into "%2B".
        String cleanPhoneNumber = phoneNumber.replace(" ", "");
        // Only spaces are removed. A number already starting "+27" is left unchanged, and a number
        // starting "0" gets no prefix.
        if(cleanPhoneNumber.startsWith("27")) {
            cleanPhoneNumber = "+" + cleanPhoneNumber;
        }
        return Uri.encode(cleanPhoneNumber);
    }

    /**
     * Return the phone call intent for a given phone number
     * @param phoneNumber Phone number to call
     * @return Phone call intent
     */
    public static Intent intentForPhoneNumber(final String phoneNumber) {
        String encodedPhoneNumber = encodePhoneNumber(phoneNumber);
        // ACTION_CALL dials immediately and needs the CALL_PHONE permission. ACTION_DIAL below
        // only opens the dialer.
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + encodedPhoneNumber));

        return callIntent;
    }
    public static Intent intentDialForPhoneNumber(final String phoneNumber) {
        String encodedPhoneNumber = encodePhoneNumber(phoneNumber);
        final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + encodedPhoneNumber));

        return dialIntent;
    }

    /**
     * Returns a SIP call intent for the Linphone VoIP app
     * - If the app is not found, the regular phone call intent is returned
     * @param context Current context
     * @param phoneNumber Phone number to call
     * @return Intent for call
     */
    public static Intent intentForVoipWithSimFallback(final Context context, final String phoneNumber) {
        // Any failure here, not just a missing org.linphone package, falls back to the plain
        // ACTION_CALL tel: intent.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("org.linphone", PackageManager.GET_ACTIVITIES);
            String encodedPhoneNumber = encodePhoneNumber(phoneNumber);
            final Intent voipIntent = new Intent(Intent.ACTION_CALL);
            voipIntent.setData(Uri.parse("sip:" + encodedPhoneNumber));
            voipIntent.setPackage("org.linphone");
            return voipIntent;
        } catch (PackageManager.NameNotFoundException nameEx) {
            Logger.w(TAG, "VoIP app not found for package=org.linphone", nameEx);
        } catch (Exception ex) {
            Logger.e(TAG, "VoIP error for package=org.linphone", ex);
        }

        return intentForPhoneNumber(phoneNumber);
    }
}
