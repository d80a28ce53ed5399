/*
 * Messaging-app channel offered only when some app handles an smsto intent.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;
import android.net.Uri;

import com.galvanix.accesscontrol.R;

/**
 * Opens the messaging app with the recipient and the message filled in.
 */
public class ShareViaSMS extends ShareViaApp {

    @Override
    public boolean register() {
        // An empty recipient still yields an smsto intent, which is enough to test for a handler.
        return canHandle(buildIntent("", "", ""));
    }

    @Override
    public int getLabel() {
        return R.string.share_via_sms;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_sms;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        // "smsto:" plus the recipient addresses the conversation; the body goes in the "sms_body"
        // extra and the subject is dropped.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipient));
        intent.putExtra("sms_body", message);
        return intent;
    }

    @Override
    public String toString() {
        return "SMS";
    }
}
