/*
 * Runs the app's screens against a BackendServer started for each test on a free local port, whose
 * contact records, config flags, session and maintenance state each test sets before acting. setUp
 * points AppData at that server and reads the resident's number, and registerResident marks that
 * resident as registered. waitFor alternates idling the main looper with real sleeps, since
 * replies arrive on other threads. dialogText and showing read the latest dialog's visible texts,
 * and tab titles come from MainActivityTest's helpers.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.notifications.MessagingService;
import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialog;
import com.galvanix.accesscontrol.modules.registration.VerificationActivity;
import com.galvanix.accesscontrol.modules.settings.SettingsControllerFragment;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendServer;

/**
 * Registration, the client config and the tabs it turns on, expired session, maintenance and
 * server messages, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * A new server is started before each test and stopped after it.
     */
    private BackendServer server;
    private String resident;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl then gives the address the app is
        // pointed at.
        server = BackendServer.start(0);
        resident = server.contacts.resident().number();
        AppData.getInstance().setBaseUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void registerResident() {
        AppData.getInstance().setIsRegistered(true);
        AppData.getInstance().setMemberNumber(resident);
        // Only the registration flag, member number and client config key are set. The key is read
        // from the resident's record and passed through String.valueOf, so a missing key becomes
        // the text "null".
        AppData.getInstance().setClientConfigKey(String.valueOf(server.contacts.resident().get("ClientConfigKey")));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms looper time plus a 20 ms sleep, so at least 5 s of real
        // waiting before the AssertionError names what was awaited. The condition is checked after
        // each looper pass so callbacks posted by finished network calls have run.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Starts at the window's decor view, so the title, message and button labels are all
        // collected.
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Buttons are TextViews too, so their labels appear. Invisible TextViews are skipped but
        // invisible groups are still walked, and texts are joined with '|'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, so an earlier dialog left open behind it is not
        // seen.
        return dialog != null && dialog.isShowing() && dialogText(dialog).contains(text);
    }

    @Test
    public void registersWithThePhoneNumberAndTheSmsPinAfterAWrongPin() throws Exception {
        // NFC is made available before launch so the first MainActivity start can enter reader
        // mode from the enrolment reply.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        server.contacts.setConfig("MobileAppNFC", true);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((EditText) launch.findViewById(R.id.et_phone_number)).setText(resident);
        launch.findViewById(R.id.btn_request_pin).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so compareAndSet keeps the first
        // non-null one for the assertions that follow.
        waitFor("PIN request", () -> started.compareAndSet(null, shadowOf(launch).getNextStartedActivity()) && started.get() != null);
        assertEquals(resident, started.get().getStringExtra("PHONE_NUMBER_REGISTRATION"));
        String pin = server.lastPin();
        // The server is expected to issue a five-digit PIN.
        assertTrue(pin.matches("[0-9]{5}"));

        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, started.get()).setup().get();
        // Only the last digit changes, wrapping 9 to 0: 12349 becomes 12340, so the wrong PIN
        // keeps the right length.
        String wrong = pin.substring(0, 4) + ((pin.charAt(4) - '0' + 1) % 10);
        // Verification is expected to start from the text change alone, with no button press.
        verification.etOTP.setText(wrong);
        waitFor("wrong PIN message", () -> showing("The PIN you entered is incorrect"));
        // After a wrong PIN the field is expected to be cleared and the user left unregistered.
        assertEquals("", verification.etOTP.getText().toString());
        assertFalse(AppData.getInstance().getIsRegistered());

        // Dismissing the error dialog keeps showing() from matching it during the next wait.
        ShadowDialog.getLatestDialog().dismiss();
        verification.etOTP.setText(pin);
        waitFor("enrolment", verification::isFinishing);
        // A correct PIN is expected to finish VerificationActivity with RESULT_OK and store the
        // member number and the CustomerID from the resident's record.
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        assertTrue(AppData.getInstance().getIsRegistered());
        assertEquals(resident, AppData.getInstance().getMemberNumber());
        assertEquals(server.contacts.resident().get("CustomerID"), AppData.getInstance().getCustomerIDOnly());

        // The result is delivered back to LaunchActivity, which is then expected to start
        // MainActivity and finish.
        shadowOf(launch).receiveResult(started.get(), Activity.RESULT_OK, new Intent());
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The first start builds the tabs and NFC reader mode from the enrolment reply, as every
        // later start does from the stored config.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(Arrays.asList("Bookings", "Settings"), MainActivityTest.tabs(activity));
        assertEquals("Bookings", MainActivityTest.selectedTab(activity));
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
        // A request containing MaintenanceMessage is taken as the sign that the config fetch has
        // gone out; the tabs and the selection must be unchanged afterwards.
        waitFor("config applied", () -> server.requests().toString().contains("MaintenanceMessage"));
        assertEquals(Arrays.asList("Bookings", "Settings"), MainActivityTest.tabs(activity));
        assertEquals("Bookings", MainActivityTest.selectedTab(activity));
    }

    @Test
    public void tabsFollowTheServerFeatureFlagsWhenTheConfigIsFetchedAgain() throws Exception {
        registerResident();
        // The stored config and the server both turn on Inbox, Supervisor and Support Tickets;
        // only the stored one has advanced bookings.
        JSONObject stored = new JSONObject().put("MobileAppAdvancedBookings", true);
        for (String flag : new String[]{"MobileAppInbox", "MobileAppVoiceClearanceTab", "MobileAppSupportTickets"}) {
            server.contacts.setConfig(flag, true);
            stored.put(flag, true);
        }
        AppData.getInstance().setContactByDeviceTokenResult(stored);
        // Settings is the stored default, so it is expected to stay selected while the tab set is
        // rebuilt.
        AppData.getInstance().setDefaultTab("Settings");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> all = Arrays.asList("Bookings", "Inbox", "Supervisor", "Support Tickets", "Settings");
        waitFor("config tabs", () -> MainActivityTest.tabs(activity).equals(all));
        assertEquals("Settings", MainActivityTest.selectedTab(activity));

        // The tabs before the one shown are switched off: it keeps its fragment.
        for (String flag : new String[]{"MobileAppAdvancedBookings", "MobileAppDeliveriesAndCollections",
                "MobileAppInbox", "MobileAppVoiceClearanceTab", "MobileAppSupportTickets"})
            server.contacts.setConfig(flag, false);
        // refreshClientConfig fetches the config again through the activity's own view model,
        // which is what rebuilds the tabs here.
        new ViewModelProvider(activity).get(AppModuleViewModel.class).refreshClientConfig();
        waitFor("tabs switched off", () -> MainActivityTest.tabs(activity).equals(Arrays.asList("Settings")));
        // Of the attached fragments only the one visible to the user is kept, and it must be the
        // settings fragment: the shown tab survives the rebuild.
        assertEquals(Arrays.asList(SettingsControllerFragment.class), activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isAdded() && !f.isDetached() && f.getUserVisibleHint()).map(Object::getClass).collect(Collectors.toList()));

        server.contacts.setConfig("MobileAppInbox", true);
        new ViewModelProvider(activity).get(AppModuleViewModel.class).refreshClientConfig();
        // A flag turned back on is expected to add its tab after the existing ones, giving
        // Settings then Inbox.
        waitFor("inbox tab", () -> MainActivityTest.tabs(activity).equals(Arrays.asList("Settings", "Inbox")));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling lets the tab change settle before the selection is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Inbox", MainActivityTest.selectedTab(activity));
    }

    @Test
    public void expiredSessionSignsOutToTheLaunchScreen() throws Exception {
        registerResident();
        // The server is set to reject the session, so MainActivity is expected to show the Expired
        // Session dialog during startup.
        server.contacts.expireSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("Expired Session dialog", () -> showing("Expired Session"));
        ActionDialog dialog = (ActionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog).contains("Your session has expired"));
        // Pressing Ok is expected to clear registration and start LaunchActivity; the intent is
        // read from the application's shadow.
        clickButton(dialog.getWindow().getDecorView(), "Ok");
        assertFalse(AppData.getInstance().getIsRegistered());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void clickButton(View view, String label) {
        // Every Button in the tree whose label matches is clicked, and the walk carries on after a
        // click. contentEquals compares the CharSequence label without converting it first.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickButton(((ViewGroup) view).getChildAt(i), label);
    }

    @Test
    public void maintenanceMessageIsStoredOrShownOnStart() throws Exception {
        registerResident();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("OpenItemData", 0);
        // A maintenance notice is expected to be stored under MaintenanceMessage in the
        // OpenItemData preferences without showing a dialog.
        server.contacts.setMaintenanceNotice("Gate 2 closed on Saturday");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("stored notice", () -> "Gate 2 closed on Saturday".equals(prefs.getString("MaintenanceMessage", "")));
        assertFalse(showing("Gate 2 closed on Saturday"));

        // Maintenance mode is expected to show its message in a dialog, while the stored notice
        // from the first start keeps its value.
        server.contacts.setMaintenance("The estate system is being upgraded");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("maintenance dialog", () -> showing("The estate system is being upgraded"));
        assertEquals("Gate 2 closed on Saturday", prefs.getString("MaintenanceMessage", ""));
    }

    private List<String> tokenLogs() {
        // Only log entries of type PushNotificationToken are kept, and their message texts are
        // returned in the server's order.
        return server.contacts.logs().stream().filter(log -> "PushNotificationToken".equals(log.get("type")))
                .map(log -> log.get("message")).collect(Collectors.toList());
    }

    @Test
    public void pushTokenMessageIsSentOnceAndClearedOnlyOnSuccess() throws Exception {
        registerResident();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A new token is expected to queue a message under PUSH_TOKEN_SERVER_MESSAGE in the
        // default preferences. MainActivity's start sends it and clears the key once the server
        // accepts it.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("abc123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("cleared message", () -> prefs.getString("PUSH_TOKEN_SERVER_MESSAGE", "").isEmpty());
        // The server is expected to log the message with the member number in brackets and the
        // token prefixed with fcm_.
        assertEquals(Arrays.asList("[" + resident + "] Push token: fcm_abc123"), tokenLogs());
        activity.sendServerMessages();
        ShadowLooper.idleMainLooper();
        // With the key cleared, a second send adds no log entry.
        assertEquals(1, tokenLogs().size());

        server.stop();
        // The ServerMessage log count is taken before the failing send so that only new lines are
        // counted.
        int replies = ShadowLog.getLogsForTag("ServerMessage").size();
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("def456");
        // Two lines as the message is sent, a third with the reply.
        waitFor("failed reply", () -> ShadowLog.getLogsForTag("ServerMessage").size() >= replies + 3);
        // With the server down the send fails, and the message must stay queued for a later
        // attempt.
        assertEquals("Push token: fcm_def456", prefs.getString("PUSH_TOKEN_SERVER_MESSAGE", ""));
    }

    @Test
    public void configErrorsAreReportedWithoutSigningOut() throws Exception {
        registerResident();
        // With no server listening, the config fetch cannot connect.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppModuleViewModel viewModel = new ViewModelProvider(activity).get(AppModuleViewModel.class);
        waitFor("connection error", () -> viewModel.onException().getValue() != null);
        // A connection failure is expected as a plain exception, not a ServerMessageException, and
        // must leave the user registered and the activity open.
        assertFalse(viewModel.onException().getValue().peek() instanceof ServerMessageException);
        assertTrue(AppData.getInstance().getIsRegistered());
        assertFalse(activity.isFinishing());

        // A local HttpServer on a free loopback port answers every path with a 200 reply holding
        // only a Message field and no ReturnCode.
        HttpServer noCode = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noCode.createContext("/", exchange -> {
            byte[] body = "{\"Message\":\"Config unavailable\"}".getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length before the bytes are written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noCode.start();
        try {
            AppData.getInstance().setBaseUrl("http://127.0.0.1:" + noCode.getAddress().getPort() + "/");
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppModuleViewModel nextModel = new ViewModelProvider(next).get(AppModuleViewModel.class);
            waitFor("missing ReturnCode error", () -> nextModel.onException().getValue() != null);
            // The Message text is expected to surface as the exception message, and the reply must
            // not replace the stored config.
            assertEquals("Config unavailable", nextModel.onException().getValue().peek().getMessage());
            assertFalse(AppData.getInstance().getContactByDeviceTokenResult().has("Message"));
            assertFalse(next.isFinishing());
        } finally {
            // Stopped with no delay in finally, so the port is released even when an assertion
            // fails.
            noCode.stop(0);
        }
    }
}
