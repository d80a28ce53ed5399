/*
 * Stores each push message as a JSON string in a private SharedPreferences file under its GUID,
 * with the time of saving as Received. It lists them back sorted by that time. It also recognises
 * message-notification intents: notify passes their deep-link intent to RouterViewModel, and
 * subscribe starts each deep-link event not yet marked handled.
 */
package com.galvanix.accesscontrol.modules.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.lib.notifications.messages.IRemoteMessage;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.openitemsdk.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox: push messages kept on the device by GUID, newest first, and the deep links that
 * their notifications carry.
 */
public class InboxModule {

    private static final String TAG = "InboxModule";
    private static final String PREFERENCES = "Inbox";

    public static void subscribe(FragmentActivity activity, RouterViewModel routerViewModel) {
        routerViewModel.onDeepLink().observe(activity, event -> {
            // The activity is the lifecycle owner, so events arrive only while it is started, and
            // the observer is removed when it is destroyed.
            if (!event.isHandled())
                activity.startActivity(event.getEvent());
        });
    }

    /**
     * A message notification hands its deep link on; returns whether the intent was one.
     */
    public static boolean notify(Intent intent, RouterViewModel routerViewModel) {
        // Only an intent whose REQUEST_CODE extra is 810 and that carries MESSAGE_GUID_EXTRA
        // counts. It returns true even when that intent has no deep link.
        if (intent == null || intent.getIntExtra("REQUEST_CODE", 0) != 810 || !intent.hasExtra("MESSAGE_GUID_EXTRA"))
            return false;
        Intent deepLink = intent.getParcelableExtra("DEEP_LINK_INTENT");
        if (deepLink != null)
            routerViewModel.onDeepLink(deepLink);
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void save(Context context, IRemoteMessage message) {
        try {
            // Received is the device time at saving, not a time taken from the message.
            JSONObject json = new JSONObject()
                    .put("GUID", message.getGUID())
                    .put("Title", message.getTitle())
                    .put("Message", message.getMessage())
                    .put("From", message.getFrom())
                    .put("Received", System.currentTimeMillis());
            // A message whose GUID is already stored replaces the earlier one.
            getPreferences(context).edit().putString(message.getGUID(), json.toString()).apply();
        } catch (JSONException e) {
            Logger.e(TAG, "save", e);
        }
    }

    public static JSONObject find(Context context, String guid) {
        try {
            // A null GUID is looked up under "". Stored JSON that cannot be read gives null, as a
            // missing key does.
            String json = getPreferences(context).getString(guid == null ? "" : guid, null);
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<JSONObject> getMessages(Context context) {
        List<JSONObject> messages = new ArrayList<>();
        for (String guid : getPreferences(context).getAll().keySet())
            messages.add(find(context, guid));
        // Newest first: Received 2000 sorts before 1000, and an entry without Received counts as 0
        // and goes last.
        messages.sort((a, b) -> Long.compare(b.optLong("Received"), a.optLong("Received")));
        return messages;
    }
}
