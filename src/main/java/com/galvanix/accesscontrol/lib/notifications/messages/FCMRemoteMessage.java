/*
 * Adapts a Firebase RemoteMessage to IRemoteMessage by reading each field from the data payload
 * first, then from the notification payload or message metadata. Every getter except getFrom
 * catches any exception and keeps the empty string it started with.
 */
package com.galvanix.accesscontrol.lib.notifications.messages;

import com.google.firebase.messaging.RemoteMessage;
import com.galvanix.openitemsdk.helpers.StringHelper;

import java.util.HashMap;
import java.util.Map;

public class FCMRemoteMessage implements IRemoteMessage {
    private Map<String, String> mData;
    private RemoteMessage mMessage;

    public FCMRemoteMessage(RemoteMessage remoteMessage) {
        mMessage = remoteMessage;

        // A null data map is replaced by an empty one, so later lookups never need a null check.
        if (mMessage.getData() != null) {
            mData = mMessage.getData();
        } else {
            mData = new HashMap<>();
        }
    }

    @Override
    public String getTitle() {
        String title = "";
        try {
            // The data key "title" is looked up with the notification title as the fallback
            // argument. Data-only messages pass an empty fallback.
            title = StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "title",
                    mMessage.getNotification() == null ? "" : mMessage.getNotification().getTitle());
        } catch (Exception ignored) {
        }

        return title;
    }

    @Override
    public String getMessage() {
        String message = "";
        try {
            message = StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "message",
                    mMessage.getNotification() == null ? "" : mMessage.getNotification().getBody());
        } catch (Exception ignored) {
        }

        return message;
    }

    @Override
    public String getFrom() {
        // Not wrapped in a try, so the sender comes straight from the message.
        return mMessage.getFrom();
    }

    @Override
    public String getIcon() {
        String icon = "";
        try {
            // There is no null check on the notification here. A data-only message throws, and the
            // empty string is kept.
            icon = mMessage.getNotification().getIcon();
        } catch (Exception ignored) {
        }
        return icon;
    }

    @Override
    public String getGUID() {
        String guid = "";
        try {
            // The lookups are nested: "ContactMessageGuid", then "contact_message_guid", then the
            // FCM message ID as the last fallback.
            guid = StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "ContactMessageGuid",
                    StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "contact_message_guid",
                            mMessage.getMessageId()));
        } catch (Exception ignored) {
        }

        return guid;
    }

    @Override
    public String getSound() {
        String sound = "";
        try {
            // Same chain pattern: "sound", then "soundname", then the notification's sound.
            sound = StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "sound",
                    StringHelper.getMapValueWithKeyNotNullOrEmpty(mData, "soundname",
                            mMessage.getNotification() == null ? "" : mMessage.getNotification().getSound()));
        } catch (Exception ignored) {
        }

        return sound;
    }

    @Override
    public String getChannelId() {
        String channelId = "";
        try {
            // As with the icon, a missing notification leaves the channel ID empty.
            channelId = mMessage.getNotification().getChannelId();
        } catch (Exception ignored) {
        }

        return channelId;
    }
}
