/*
 * Email channel that is offered only when some app can handle a mailto intent, and that fills in
 * recipient, subject and text for it.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;
import android.net.Uri;

import com.galvanix.accesscontrol.R;

/**
 * Opens the email app with the recipient, the subject and the message filled in.
 */
public class ShareViaEmail extends ShareViaApp {

    @Override
    public boolean register() {
        // Probing with empty fields builds "mailto:", which only asks whether any email handler
        // exists.
        return canHandle(buildIntent("", "", ""));
    }

    @Override
    public int getLabel() {
        return R.string.share_via_email;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_email;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    @Override
    public String toString() {
        return "Email";
    }
}
