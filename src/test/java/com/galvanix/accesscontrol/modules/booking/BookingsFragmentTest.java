/*
 * Robolectric tests for the bookings tab, each run against a backend started through
 * BookingTestEnv and stopped afterwards. The first test empties the stored lookup items and builds
 * the tab in a bare host activity. It then loads the items, clicks the "Gate pass" button once it
 * shows up, and checks both the activity that button starts and the message shown when that
 * activity returns a result. The second test switches both booking configs off and expects
 * BookingModule.register to give null, so no tab is made.
 */
package com.galvanix.accesscontrol.modules.booking;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.booking.channels.deliveries.DeliveriesAndCollectionsActivity;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingsFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept in a field so tearDown can stop it after every test, whether the test
        // passes or fails.
        server = BookingTestEnv.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theTabOffersEachPurposeOfVisitOnceItIsStoredAndHearsTheResult() throws Exception {
        // As on the first start after registration, the tab is built before the lookup items are
        // stored.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.delete(LookupItemContract.class));
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, BookingModule.register(AppData.getInstance()), "bookings").commitNow();
        ViewGroup deliveries = host.findViewById(R.id.ll_deliveries_collections);
        // With no lookup items stored, the deliveries row holds exactly one child, so any purpose
        // button found later must have been added after the items were loaded.
        assertEquals(1, deliveries.getChildCount());

        // The items are loaded while the fragment is already showing, so the button can only
        // appear if the tab reacts to the new data.
        RealmHelper.loadLookupItemsFromLastEditDate(null, host, "", null);
        // The condition stays false until a button reads "Gate pass"; it then clicks that button
        // and returns the click's result.
        BookingTestEnv.waitFor(() -> {
            for (int i = 0; i < deliveries.getChildCount(); i++) {
                if ("Gate pass".equals(((Button) deliveries.getChildAt(i)).getText().toString()))
                    return deliveries.getChildAt(i).performClick();
            }
            return false;
        });

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DeliveriesAndCollectionsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("GatePass", started.intent.getStringExtra(DeliveriesAndCollectionsActivity.EXTRA_PURPOSE_OF_VISIT_CODE));
        // Returning RESULT_OK for the same intent runs the tab's result handling, which must write
        // the confirmation into tv_last_booking.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Your booking has been made.", ((TextView) host.findViewById(R.id.tv_last_booking)).getText().toString());
    }

    @Test
    public void theTabIsOffWhenNeitherKindOfBookingIs() throws Exception {
        // Both flags are set false on the server and then loaded into the app, so register sees
        // neither kind of booking enabled.
        server.contacts.setConfig("MobileAppAdvancedBookings", false);
        server.contacts.setConfig("MobileAppDeliveriesAndCollections", false);
        BookingTestEnv.loadConfig(server);

        assertNull(BookingModule.register(AppData.getInstance()));
    }
}
