/*
 * Channel offered when its package is installed; it sends the same smsto intent as the SMS channel
 * but pinned to that package.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;
import android.net.Uri;

import com.galvanix.accesscontrol.R;

/**
 * Opens a Signal conversation with the recipient, with the message typed in.
 */
public class ShareViaSignal extends ShareViaApp {
    static final String PACKAGE = "org.thoughtcrime.securesms";

    @Override
    public boolean register() {
        // Availability is a package lookup, not an intent resolution as in the SMS and email
        // channels.
        return isInstalled(PACKAGE);
    }

    @Override
    public int getLabel() {
        return R.string.share_via_signal;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_signal;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipient));
        intent.putExtra("sms_body", message);
        // Pinning the package keeps other SMS apps from receiving the intent; the subject is
        // unused.
        intent.setPackage(PACKAGE);
        return intent;
    }

    @Override
    public String toString() {
        return "Signal";
    }
}
