/*
 * Holds the shared setup for the booking tests. start() brings up a backend, points AppData at it
 * as a registered resident of customer C12, loads the client config and lookup items, clears two
 * singletons and installs a package, in that order. It returns the server for the test to stop.
 * waitFor is the polling loop that every asynchronous step relies on. pick and text help UI tests
 * drive drop-downs and read stored bookings, and ContactsProvider answers contact queries with one
 * configured row.
 */
package com.galvanix.accesscontrol.modules.booking;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.contacts.ContactManager;
import com.galvanix.accesscontrol.lib.sharing.ShareManager;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the booking tests share: the stand-in server, a registered resident (0821234567) with the
 * server's client config and lookup items, WhatsApp installed, and fresh share/contact options.
 */
public final class BookingTestEnv {
    public static final String RESIDENT = "0821234567";

    private BookingTestEnv() {
    }

    public static BackendServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OpenItemSDK.init(app);
        BackendServer server = BackendServer.start(0);
        AppData.getInstance().setBaseUrl(server.getBaseUrl());
        AppData.getInstance().setMemberNumber(RESIDENT);
        AppData.getInstance().setCustomerIDOnly("C12");
        AppData.getInstance().setCustomerIDDefault("C12");
        AppData.getInstance().setIsRegistered(true);
        // This runs after AppData is set, and asks the server for RESIDENT's config and stores
        // what comes back.
        loadConfig(server);
        // Nulling each singleton's static mInstance keeps state built in an earlier test from
        // being reused.
        reset(ShareManager.class);
        reset(ContactManager.class);

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // This makes the package manager report com.whatsapp as installed.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        return server;
    }

    /** Fetches the client config as the app stores it, and its lookup items. */
    public static void loadConfig(BackendServer server) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "Contacts/GetContactByDeviceToken").openConnection();
        // Enabling output makes HttpURLConnection send a POST, with the form body written below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("membershipNumber=" + RESIDENT).getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole body as one token; an empty body throws
        // NoSuchElementException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            AppData.getInstance().setContactByDeviceTokenResult(new JSONObject(in.next()));
        }
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback sets the flag, and waitFor idles the main looper until it does, failing
        // after 10 s.
        RealmHelper.loadLookupItemsFromLastEditDate(null, RuntimeEnvironment.getApplication(), "", () -> loaded.set(true));
        waitFor(loaded::get);
    }

    private static void reset(Class<?> singleton) throws Exception {
        // This throws NoSuchFieldException if the class has no field by this name.
        Field instance = singleton.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (the server answers on Volley's threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, such as response handlers, with 20
            // ms sleeps between rounds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more so that a timeout fails the test instead of returning
        // quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Picks the drop-down item whose text is given, as a tap on it would. */
    public static void pick(AutoCompleteTextView field, String text) {
        // A throwaway ListView with the same adapter is the parent view the listener receives.
        ListView list = new ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(field.getAdapter().getItem(i)))) {
                // Passing false keeps the text change from filtering and reopening the drop-down.
                field.setText(text, false);
                AdapterView.OnItemClickListener listener = field.getOnItemClickListener();
                // Position and id are both the index; the first item whose text matches is the one
                // picked.
                listener.onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    public static String text(Map<String, Object> booking, String key) {
        // A missing key gives the text "null" rather than an exception.
        return String.valueOf(booking.get(key));
    }

    /** One row of the system contact picker's result. */
    public static class ContactsProvider extends android.content.ContentProvider {
        /**
         * These are static, so a test sets the row's values before the picker queries any
         * instance.
         */
        public static String name = "";
        public static String number = "";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = "display_name".equals(projection[i]) ? name : "data1".equals(projection[i]) ? number : null;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // The remaining operations do nothing and return null or 0.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
