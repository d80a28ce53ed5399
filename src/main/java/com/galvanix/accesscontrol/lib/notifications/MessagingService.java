/*
 * Feeds push messages into the app. onMessageReceived wraps the incoming message and its optional
 * url into an IRemoteMessage and a view intent. onMessage then stores it in the inbox, posts a
 * notification and, if MainActivity exists and the app is in front, shows an in-app alert on the
 * UI thread. onMessage is static and takes any IRemoteMessage, so it can be called without this
 * service.
 */
package com.galvanix.accesscontrol.lib.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.notifications.messages.FCMRemoteMessage;
import com.galvanix.accesscontrol.lib.notifications.messages.IRemoteMessage;
import com.galvanix.accesscontrol.modules.inbox.InboxModule;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages: each goes to the inbox, shows as a notification that opens it, and as an
 * alert while MainActivity is in front. A new token goes to AppData and the server.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String DEFAULT_CHANNEL = "messages";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Only the "url" data key is read; a missing or empty value means no deep link.
        String link = remoteMessage.getData().get("url");
        Intent deepLink = StringHelper.isNullOrEmpty(link) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        onMessage(this, new FCMRemoteMessage(remoteMessage), deepLink);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token is stored with an "fcm_" prefix; when MainActivity exists, sendServerMessages
        // then runs on its UI thread, otherwise the token is only stored.
        AppData.getInstance().setPushToken("fcm_" + token);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null)
            activity.runOnUiThread(activity::sendServerMessages);
    }

    /**
     * deepLink, if the message has one, is handed on when the notification is tapped.
     */
    public static void onMessage(Context context, IRemoteMessage message, Intent deepLink) {
        // The inbox copy is saved before the notification is posted, so it is kept even if posting
        // throws.
        InboxModule.save(context, message);
        showNotification(context, message, deepLink);
        MainActivity activity = MainActivity.getInstance();
        // The alert is skipped when no MainActivity instance exists or the SDK reports the app in
        // the background; the notification is shown either way.
        if (activity != null && !OpenItemData.getInstance().isInBackground())
            activity.runOnUiThread(() -> activity.showNotificationAlert(message.getGUID(), message.getMessage()));
    }

    private static void showNotification(Context context, IRemoteMessage message, Intent deepLink) {
        String channelId = StringHelper.isNullOrEmpty(message.getChannelId()) ? DEFAULT_CHANNEL : message.getChannelId();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one whose id already exists is allowed, so
        // this runs for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.lblInboxTitleText), NotificationManager.IMPORTANCE_HIGH));

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from outside an activity; CLEAR_TOP
        // removes activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("REQUEST_CODE", 810);
        intent.putExtra("MESSAGE_GUID_EXTRA", message.getGUID());
        if (deepLink != null)
            intent.putExtra("DEEP_LINK_INTENT", deepLink);
        // The GUID hash is the request code, so each message gets its own PendingIntent; with one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.getGUID().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.button_inbox)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The same hash is the notification id, so a second message with the same GUID replaces
        // the first notification.
        manager.notify(message.getGUID().hashCode(), builder.build());
    }
}
