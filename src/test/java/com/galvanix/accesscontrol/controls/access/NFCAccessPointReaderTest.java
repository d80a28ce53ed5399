/*
 * Drives NFCAccessPointReader against a simulated access point card. A Robolectric shadow of
 * IsoDep forwards every transceive to whichever NfcAccessPointCard tag() last stored, so the
 * reader's whole exchange runs inside the test. setUp gives the app one configured access point
 * and the site key. Each tap hands a mock tag to a new reader and copies the callback's success
 * flag, pin and message id into fields for the assertions. The first three tests cover grant,
 * denial and a broken exchange; the last sends the tag through MainActivity and checks the pulse
 * that reaches the backend.
 */
package com.galvanix.accesscontrol.controls.access;

import static com.galvanix.accesscontrol.ScreenText.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import accesspoint.NfcAccessPointCard;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NFCAccessPointReaderTest.ShadowCardIsoDep.class)
public class NFCAccessPointReaderTest {
    /**
     * This is 32 hex digits, passed both to every card and to the app config so the two sides hold
     * the same key.
     */
    private static final String SITE_KEY = "000102030405060708090A0B0C0D0E0F";

    /** Routes the phone's IsoDep exchange to the access point's card. */
    @Implements(IsoDep.class)
    public static class ShadowCardIsoDep extends ShadowIsoDep {
        /**
         * This is static, so every IsoDep the shadow serves talks to the same card; tag() must set
         * it before the reader starts its exchange.
         */
        static NfcAccessPointCard card;

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return card.transceive(data);
        }
    }

    private boolean granted;
    private String pin;
    private int message;

    @Before
    public void setUp() throws Exception {
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        // There is one configured point, and AccessTags is stored as the array's JSON text rather
        // than as a nested array. Its id is written in lower case here, while the cards and the
        // expected pin use upper case.
        JSONArray tags = new JSONArray().put(new JSONObject().put("AccessPointID", "0a0b0c0d").put("AccessPointKey", "C0FFEE01"));
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("AccessTags", tags.toString()).put("NFCAccessPointEncryptionKey", SITE_KEY));
    }

    private static Tag tag(NfcAccessPointCard card) {
        ShadowCardIsoDep.card = card;
        // The tag is built through Tag's hidden createMockTag by reflection; its id bytes are
        // arbitrary and differ from the access point id that the pin reports.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{3}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    private void tap(NfcAccessPointCard card) {
        Tag tag = tag(card);
        // The assertions read these fields straight after onTagDiscovered returns, so the callback
        // must have run by then; if it never runs, the fields keep their defaults of false, null
        // and 0.
        new NFCAccessPointReader((success, barcode, messageId) -> {
            granted = success;
            pin = barcode;
            message = messageId;
        }).onTagDiscovered(tag);
    }

    @Test
    public void knownAccessPointGrantsTheMember() {
        NfcAccessPointCard card = new NfcAccessPointCard("0A0B0C0D", SITE_KEY, "C0FFEE01");
        tap(card);

        assertEquals(true, granted);
        assertEquals("0A0B0C0D-C0FFEE01", pin);
        assertEquals(R.string.nfc_access_granted, message);
        // A single true decision recorded on the card shows that the grant reached the access
        // point, not only the app.
        assertEquals(Collections.singletonList(true), card.decisions());
    }

    @Test
    public void unknownAccessPointOrRefusedKeyIsDenied() {
        // The id is unknown, so no configured tag matches; the callback gets no pin and the denied
        // message.
        tap(new NfcAccessPointCard("0E0E0E0E", SITE_KEY, "C0FFEE01"));
        assertEquals(false, granted);
        assertNull(pin);
        assertEquals(R.string.nfc_access_denied, message);

        // The id is known but the card holds a different key. The app still reports the id and its
        // own configured key as the pin, and the card records exactly one refusal.
        NfcAccessPointCard card = new NfcAccessPointCard("0A0B0C0D", SITE_KEY, "BEEF0002");
        tap(card);
        assertEquals(false, granted);
        assertEquals("0A0B0C0D-C0FFEE01", pin);
        assertEquals(R.string.nfc_access_denied, message);
        assertEquals(Arrays.asList(false), card.decisions());
    }

    @Test
    public void brokenExchangeIsACommunicationError() {
        NfcAccessPointCard card = new NfcAccessPointCard("0A0B0C0D", SITE_KEY, "C0FFEE01");
        // A broken card fails the exchange; the reader reports it with the communication error
        // message and no pin.
        card.setBroken(true);
        tap(card);

        assertEquals(false, granted);
        assertNull(pin);
        assertEquals(R.string.nfc_communication_error, message);
    }

    @Test
    public void mainActivityShowsTheResultAndReportsTheAccessPoint() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
            AppData data = AppData.getInstance();
            data.setBaseUrl(server.getBaseUrl());
            data.setIsRegistered(true);
            data.setClientConfigKey("AcaciaEstate");
            // Registration keeps the number as typed, spaces included.
            String member = server.contacts.resident().number().replaceFirst("(\\d{3})(\\d{3})", "$1 $2 ");
            // The number keeps the spaces it was typed with; for example, 0821234567 would become
            // 082 123 4567. The last assertion checks that the pulse carries this spaced form
            // unchanged.
            data.setMemberNumber(member);
            // This adds MobileAppNFC to the config from setUp. The loop copies the three keys to
            // the server, so the config the server sends again at start matches the one stored
            // here.
            JSONObject config = data.getContactByDeviceTokenResult().put("MobileAppNFC", true);
            for (String key : new String[]{"MobileAppNFC", "AccessTags", "NFCAccessPointEncryptionKey"})
                server.contacts.setConfig(key, config.get(key));
            data.setContactByDeviceTokenResult(config);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();

            Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag(new NfcAccessPointCard("0A0B0C0D", SITE_KEY, "C0FFEE01")));
            // The tag is delivered as a new intent to the running activity, the way the system
            // hands over a discovered tag.
            controller.newIntent(discovered);
            String shown = activity.getString(R.string.nfc_access_granted);
            long end = System.currentTimeMillis() + 10000;
            // The loop waits up to 10 s for both a recorded pulse and the grant text on screen,
            // idling the main looper each round so posted callbacks run. The assertion inside
            // fails the test on timeout.
            while (server.contacts.pulses().isEmpty() || !showsText(activity.getWindow().getDecorView(), shown)) {
                assertTrue("no pulse and no \"" + shown + "\" within 10 s", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // The pulse reports the pin as its barcode and the grant as the string true.
            assertEquals("0A0B0C0D-C0FFEE01", server.contacts.pulses().get(0).get("Barcode"));
            assertEquals("true", server.contacts.pulses().get(0).get("accessallowed"));
            assertEquals(member, server.contacts.pulses().get(0).get("membershipNumber"));
        } finally {
            server.stop();
        }
    }
}
