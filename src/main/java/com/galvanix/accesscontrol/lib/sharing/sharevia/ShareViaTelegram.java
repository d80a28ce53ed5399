/*
 * Channel offered when its package is installed; it sends plain text with ACTION_SEND pinned to
 * that package.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;

import com.galvanix.accesscontrol.R;

/**
 * Hands the message to Telegram, where the user picks the chat.
 */
public class ShareViaTelegram extends ShareViaApp {
    static final String PACKAGE = "org.telegram.messenger";

    @Override
    public boolean register() {
        return isInstalled(PACKAGE);
    }

    @Override
    public int getLabel() {
        return R.string.share_via_telegram;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_telegram;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        // Neither recipient nor subject goes into the intent, only EXTRA_TEXT.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Pinning the package skips the chooser and opens only this app.
        intent.setPackage(PACKAGE);
        return intent;
    }

    @Override
    public String toString() {
        return "Telegram";
    }
}
