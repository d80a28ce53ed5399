package com.galvanix.accesscontrol.lib.sharing.sharevia;

import android.content.Context;
import android.os.Bundle;

/**
 * A channel a booking message can be shared through. onShare reads EXTRA_RECIPIENT_NUMBER,
 * EXTRA_RESULT (the message) and EXTRA_RECIPIENT_SUBJECT from the bundle and returns the error,
 * or null once the app has been started. toString() gives the tag, which is also the text shown.
 */
public interface IShareVia {
    /**
     * True when the channel's app is on the device.
     */
    boolean register();

    int getLabel();

    int getIcon();

    Throwable onShare(Context context, Bundle extras);
}
