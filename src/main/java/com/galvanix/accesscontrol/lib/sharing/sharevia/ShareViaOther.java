/*
 * Generic text channel that wraps a plain-text send intent in the system chooser.
 */
package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Intent;

import com.galvanix.accesscontrol.R;

/**
 * Lets the user choose any app that takes text. Always offered.
 */
public class ShareViaOther extends ShareViaApp {

    @Override
    public boolean register() {
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.share_via_other;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_other;
    }

    @Override
    Intent buildIntent(String recipient, String subject, String message) {
        // The recipient is not used; the subject is sent as EXTRA_SUBJECT and also becomes the
        // chooser's title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return Intent.createChooser(intent, subject);
    }

    @Override
    public String toString() {
        return "Other";
    }
}
