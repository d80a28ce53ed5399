/*
 * Runs MainActivity against a test backend seeded with one purpose of visit and waits until the
 * lookup load reaches LookupItemRepository. It then opens the deliveries screen and reads the
 * purposes its purpose field offers.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.booking.channels.deliveries.DeliveriesAndCollectionsActivity;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The lookup items MainActivity loads from the server are what the booking screens offer.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupItemsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend, which tearDown stops.
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mainActivityLoadsThePurposesOfVisitTheDeliveryScreenOffers() throws Exception {
        server.contacts.addLookupItem("PurposeOfVisit", "Furniture", "Furniture delivery", "MobileAppDeliveries");
        AppData data = AppData.getInstance();
        // AppData is filled before MainActivity is built, so the activity starts with this server
        // and resident.
        data.setBaseUrl(server.getBaseUrl());
        data.setIsRegistered(true);
        data.setMemberNumber(server.contacts.resident().number());
        data.setClientConfigKey(String.valueOf(server.contacts.resident().get("ClientConfigKey")));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 10 s. Each pass runs the tasks waiting on the main looper, then sleeps
        // 20 ms so background work can progress.
        long until = System.currentTimeMillis() + 10000;
        while (LookupItemRepository.LookUpPurposeOfVisitByCode("Furniture") == null) {
            assertTrue("lookup items not loaded within 10 s", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        Activity deliveries = Robolectric.buildActivity(DeliveriesAndCollectionsActivity.class).setup().get();
        ListAdapter purposes = ((AutoCompleteTextView) deliveries.findViewById(R.id.et_purpose_of_visit)).getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < purposes.getCount(); i++)
            offered.add(String.valueOf(purposes.getItem(i)));
        // The failure message lists what was offered; both the seeded Furniture delivery and Gate
        // pass must be there.
        assertTrue(offered.toString(), offered.contains("Furniture delivery") && offered.contains("Gate pass"));
    }
}
