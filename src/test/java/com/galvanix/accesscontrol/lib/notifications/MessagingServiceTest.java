/*
 * Registers a resident against a fresh backend, then feeds push messages straight into
 * MessagingService and launch intents into MainActivity. It inspects what follows: the on-screen
 * alert, the posted notification and its tap intent, the tab MainActivity selects, and the
 * activities it starts. The tap intent saved from a notification is reused to build the next
 * activity, so a test can follow a message from arrival to the opened inbox message or the
 * handed-on link. setConfig decides which tabs exist, so the tab expected for launch code 810
 * depends on it.
 */
package com.galvanix.accesscontrol.lib.notifications;

import static com.galvanix.accesscontrol.ScreenText.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.notifications.messages.FCMRemoteMessage;
import com.galvanix.accesscontrol.modules.inbox.view.message.InboxMessageActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Push messages (notification, alert, tap), launch code 810 and the Pulse link, through
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private BackendServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void register() throws Exception {
        server = BackendServer.start(0);
        AppData data = AppData.getInstance();
        data.setBaseUrl(server.getBaseUrl());
        data.setIsRegistered(true);
        data.setClientConfigKey("AcaciaEstate");
        // The member number is taken from the server's own resident, so the number the app sends
        // matches that contact.
        data.setMemberNumber(server.contacts.resident().number());
        // By default the inbox is on and the remote and QR tabs are off; tests that need the
        // remote tabs call setConfig again before building the activity.
        setConfig(false, false);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The client config, as the device holds it and as the server sends it again at start. */
    private void setConfig(boolean remote, boolean qr) throws Exception {
        server.contacts.setConfig("MobileAppInbox", true);
        server.contacts.setConfig("MobileAppRemote", remote);
        server.contacts.setConfig("MobileAppRemoteQR", qr);
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("MobileAppInbox", true)
                .put("MobileAppRemote", remote).put("MobileAppRemoteQR", qr));
    }

    /**
     * Unlike BookingTestEnv.waitFor, this never fails on a timeout or an interruption and just
     * returns, so callers assert afterwards. Each round moves the main looper's clock on by 100
     * ms, so delayed posts also run.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A push message with a notification part, as the push service delivers it. */
    private static RemoteMessage message(String guid, String title, String text, String... link) {
        // Only the first link argument is used, stored under the url key; any further ones are
        // ignored.
        Bundle bundle = new Bundle();
        if (link.length > 0)
            bundle.putString("url", link[0]);
        // The guid is stored under both the push id key and the app's message guid key.
        bundle.putString("google.message_id", guid);
        bundle.putString("ContactMessageGuid", guid);
        // The gcm.n. keys are where RemoteMessage reads its notification part from; without them
        // the message is data-only, as in the second test.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", text);
        return new RemoteMessage(bundle);
    }

    private static String selectedTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // If no tab is selected, getTabAt returns null and this line throws.
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void messageIsNotifiedAlertedAndItsTapOpensIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(message("m-1", "Visitor", "Your visitor is at the gate"));
        // Idling runs whatever the service posted to the main thread before the screen is checked
        // for the alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("alert", showsText(activity.getWindow().getDecorView(), "Your visitor is at the gate"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Visitor", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap must carry launch code 810, which is what the opened MainActivity acts on.
        assertEquals(810, tap.getIntExtra("REQUEST_CODE", 0));

        // With the remote tab off, the 810 launch selects the Inbox tab and starts the message
        // view for result with code 801.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("Inbox", selectedTab(opened));
        ShadowActivity.IntentForResult started = shadowOf(opened).getNextStartedActivityForResult();
        assertEquals(801, started.requestCode);
        InboxMessageActivity message = Robolectric.buildActivity(InboxMessageActivity.class, started.intent).setup().get();
        assertEquals("Your visitor is at the gate", ((TextView) message.findViewById(R.id.tvMessageBody)).getText().toString());
    }

    @Test
    public void dataOnlyMessageIsNotifiedWithItsDataTitleTextAndSound() {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m-4");
        bundle.putString("title", "Delivery");
        bundle.putString("message", "Your parcel is at the gate");
        // There are no gcm.n. keys, so the title, text and sound must come from these data keys.
        bundle.putString("sound", "chime");
        RemoteMessage push = new RemoteMessage(bundle);
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(push);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Delivery", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your parcel is at the gate", shadowOf(notification).getContentText().toString());
        assertEquals("chime", new FCMRemoteMessage(push).getSound());
    }

    @Test
    public void tappedMessageHandsItsDeepLinkOn() {
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(message("m-3", "Ticket", "Your ticket was answered", "https://estate.example/SupportTickets/T-9"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The message view is started first, for result; taking it off the queue leaves the link's
        // ACTION_VIEW as the next plain start.
        shadowOf(opened).getNextStartedActivityForResult();
        Intent handedOn = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("https://estate.example/SupportTickets/T-9", handedOn.getDataString());
    }

    @Test
    public void launchCode810OpensTheRemoteTabWhenItIsOn() throws Exception {
        // With the remote tab on, the same launch code selects the remote tab instead of Inbox and
        // still opens the message.
        setConfig(true, false);
        Intent tap = new Intent(context, MainActivity.class).putExtra("REQUEST_CODE", 810).putExtra("MESSAGE_GUID_EXTRA", "m-2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(context.getString(R.string.lblRemotesTitleText), selectedTab(activity));
        assertEquals(InboxMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pulseDeepLinkOpensTheGateFromTheQrTab() throws Exception {
        setConfig(true, true);
        // A link opened from a browser or a QR scanner: the system finds MainActivity for it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://estate.example/app/Cases/Pulse?Barcode=SITE1.2"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes this link to
        // MainActivity and to nothing else.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // The resolved class is set on the link, as the system does when it delivers the link.
        link.setClassName(context, found.get(0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The pulse carries the Barcode query value, SITE1.2, and reaches the server
        // asynchronously, so the test waits for it.
        waitUntil(() -> !server.contacts.pulses().isEmpty());
        assertEquals(context.getString(R.string.lblRemoteQRTitleText), selectedTab(activity));
        assertEquals("SITE1.2", server.contacts.pulses().get(0).get("Barcode"));
        waitUntil(() -> showsText(activity.getWindow().getDecorView(), "Pulsed SITE1.2"));
        // This check is needed because waitUntil returns silently when it times out.
        assertTrue(showsText(activity.getWindow().getDecorView(), "Pulsed SITE1.2"));
    }
}
