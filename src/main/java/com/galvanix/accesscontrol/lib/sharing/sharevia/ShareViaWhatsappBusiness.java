/*
 * Same send link as the consumer channel, built the same way, but offered and delivered only for
 * the business package.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;
import android.net.Uri;

import com.galvanix.accesscontrol.R;

/**
 * Opens a WhatsApp Business chat with the recipient, with the message typed in.
 */
public class ShareViaWhatsappBusiness extends ShareViaApp {
    static final String PACKAGE = "com.whatsapp.w4b";

    @Override
    public boolean register() {
        // Checked separately from the consumer package, so either, both or neither channel may be
        // offered.
        return isInstalled(PACKAGE);
    }

    @Override
    public int getLabel() {
        return R.string.share_via_whatsapp_business;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_whatsapp_business;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + digitsOnly(recipient) + "&text=" + Uri.encode(message)));
        // Pinning this package sends the link to the business app even when the consumer app is
        // also installed.
        intent.setPackage(PACKAGE);
        return intent;
    }

    @Override
    public String toString() {
        return "WhatsApp Business";
    }
}
