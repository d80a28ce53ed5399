/*
 * Checks the share sheet that MainActivity opens for a PIN message. One test books a visitor
 * through RequestBooking, opens the sheet for the stored transaction, checks a chat option's label
 * contrast and taps it, then inspects the intent sent to that package. The other shows the sheet
 * for an email address and then for a phone number, and compares the options each one gets.
 * BookingTestEnv starts the backend and clears ShareManager before each test, so no options carry
 * over between tests.
 */
package com.galvanix.accesscontrol.lib.sharing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.api.booking.RequestBooking;
import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.modules.booking.BookingTestEnv;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;
import com.google.android.material.color.MaterialColors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinMessageShareTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BookingTestEnv.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePinMessageIsSharedThroughTheChosenApp() throws Exception {
        Booking booking = new Booking(new Contact().setContactNumber(BookingTestEnv.RESIDENT)).setBookingType("Visitor")
                .setCustomerID("C12").setBookingStartDate(new Date())
                .addContacts(Collections.singletonList(new Contact().setContactName("Val").setContactNumber("0831112222")));
        // Both outcomes are ignored here; the wait below fails if the server never stores the
        // booking.
        new RequestBooking().requestBooking(booking).subscribe(r -> { }, e -> { });
        BookingTestEnv.waitFor(() -> !server.bookings.bookings().isEmpty());
        Map<String, Object> stored = server.bookings.bookings().get(0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the transaction id is passed in; the sheet appears asynchronously, hence the wait
        // for the ShareVia fragment.
        activity.getPINMessageAndShowActionSheet(null, String.valueOf(stored.get("TransactionID")), null);
        BookingTestEnv.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareVia") != null);
        ShadowLooper.idleMainLooper();

        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ShareVia");
        RecyclerView options = sheet.getView().findViewById(R.id.rvShareOptions);
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 1000 by 1000 before its children are read; each row is a Button.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        // This stays null if no row has the label, and the contrast check below then fails with a
        // null pointer. That check requires 4.5:1, the usual minimum for body text.
        Button whatsapp = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if ("WhatsApp".contentEquals(((Button) row).getText()))
                whatsapp = (Button) row;
        }
        // The label is readable on the sheet.
        assertTrue(ColorUtils.calculateContrast(whatsapp.getCurrentTextColor(), MaterialColors.getColor(whatsapp, com.google.android.material.R.attr.colorSurface)) >= 4.5);
        whatsapp.performClick();

        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        // The recipient 0831112222 appears with its leading 0 replaced by 27. The message is
        // URL-encoded inside the link, hence the decode on the next line.
        assertTrue(shared.getData().toString().contains("phone=27831112222"));
        assertTrue(Uri.decode(shared.getData().toString()).contains("PIN is " + stored.get("PIN")));
    }

    /** The labels of the share sheet shown for this recipient; the sheet is closed again. */
    private static List<String> sheetFor(MainActivity activity, String recipient) {
        ShareManager.showShareViaActionSheet(activity.getSupportFragmentManager(), recipient, "Your PIN is 12345");
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareVia");
        RecyclerView options = sheet.getView().findViewById(R.id.rvShareOptions);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++)
            labels.add(((Button) options.getChildAt(i)).getText().toString());
        // Dismissing and idling removes this sheet, so the next call finds its own sheet under the
        // same ShareVia tag rather than this one.
        sheet.dismiss();
        ShadowLooper.idleMainLooper();
        return labels;
    }

    @Test
    public void aPhoneNumberSharedAfterAnEmailGetsWhatsAppBackAndNoEmail() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // A mailto handler is registered so that the package manager resolves an app for email
        // sharing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> email = sheetFor(activity, "val@example.com");
        assertTrue(email.contains("Email"));
        assertFalse(email.contains("WhatsApp"));
        // On the same activity, right after the email sheet, the phone number must bring the chat
        // option back and drop Email.
        List<String> phone = sheetFor(activity, "0831112222");
        assertTrue(phone.contains("WhatsApp"));
        assertFalse(phone.contains("Email"));
    }
}
