/*
 * Robolectric tests for DeliveriesAndCollectionsActivity, run against a backend from
 * BookingTestEnv. open starts the activity, with or without a purpose-of-visit code. book presses
 * Book and waits for the confirmation dialog, then checks that it shows the Message of the
 * server's newest booking. It confirms and expects the activity to finish with RESULT_OK. pickDate
 * answers the newest DatePickerDialog with a day relative to today. Tests cover delivery,
 * collection and gate-pass bookings, and the refusals for a past start date, a gate pass longer
 * than its limit and a delivery without a company.
 */
package com.galvanix.accesscontrol.modules.booking.channels.deliveries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.booking.BookingTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import backend.BackendServer;

import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.pick;
import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.text;
import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesAndCollectionsActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BookingTestEnv.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open(String purposeOfVisitCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeliveriesAndCollectionsActivity.class);
        if (purposeOfVisitCode != null)
            intent.putExtra(DeliveriesAndCollectionsActivity.EXTRA_PURPOSE_OF_VISIT_CODE, purposeOfVisitCode);
        return Robolectric.buildActivity(DeliveriesAndCollectionsActivity.class, intent).setup().get();
    }

    /** Book, wait for the confirmation and press OK; returns the booking the server stored. */
    private Map<String, Object> book(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_book).performClick();
        // The booking goes to the server first, so the dialog only appears later and is polled
        // for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The stored booking is read before OK is pressed, so comparing it with the dialog checks
        // that the server's own message is shown.
        Map<String, Object> booking = server.bookings.bookings().get(server.bookings.bookings().size() - 1);
        assertEquals(booking.get("Message"), shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the OK click, after which the activity must be finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return booking;
    }

    private static void pickDate(int daysFromToday) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysFromToday);
        // The newest dialog must be the date picker opened by the preceding click; the cast fails
        // otherwise.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the fields pass through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDeliveryIsBookedWithItsCompany() throws Exception {
        Activity activity = open("Delivery");
        // A delivery shows the company field; the company becomes VisitorName, and the type is put
        // before the description, giving "Delivery Parcel".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_company_name).getVisibility());
        ((TextView) activity.findViewById(R.id.companies)).setText("Courier Express");
        ((EditText) activity.findViewById(R.id.et_description)).setText("Parcel");
        ((EditText) activity.findViewById(R.id.et_reference_number)).setText("REF-7");

        Map<String, Object> booking = book(activity);

        assertEquals("Delivery", text(booking, "Type"));
        assertEquals("Courier Express", text(booking, "VisitorName"));
        assertEquals("Delivery Parcel", text(booking, "Comments"));
        assertEquals("REF-7", text(booking, "ReferenceNumber"));
    }

    @Test
    public void aCollectionChosenFromThePurposesIsBooked() throws Exception {
        Activity activity = open(null);
        // Without a code, the purpose field is shown for choosing, and choosing Collection fills
        // the company list with one entry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pov).getVisibility());
        pick(activity.findViewById(R.id.et_purpose_of_visit), "Collection");
        assertEquals(1, ((android.widget.AutoCompleteTextView) activity.findViewById(R.id.companies)).getAdapter().getCount());
        ((TextView) activity.findViewById(R.id.companies)).setText("Movers Ltd");

        assertEquals("Collection", text(book(activity), "Type"));
    }

    @Test
    public void aGatePassIsLimitedToItsDaysAndBookedForTheChosenResidence() throws Exception {
        // The three-day limit is set on the server and loaded before the activity opens, so the
        // activity reads it.
        server.contacts.setConfig("MobileAppGatePassMaxDurationDays", 3);
        BookingTestEnv.loadConfig(server);
        Activity activity = open("GatePass");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_person_name).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_end_date).getVisibility());
        ((EditText) activity.findViewById(R.id.et_person_name)).setText("Gus Gardener");
        pick(activity.findViewById(R.id.et_residences), "14 Acacia Lane");

        activity.findViewById(R.id.et_end_date).performClick();
        // Five days ahead exceeds the three-day limit, so a refusal dialog appears instead of a
        // date.
        pickDate(5);
        assertEquals("Please select a date within 3 days.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The date fields ignore taps for two seconds after a picker opens.
        waitFor(() -> activity.findViewById(R.id.et_end_date).performClick() && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Two days ahead is within the limit and becomes the end date.
        pickDate(2);

        String shown = ((TextView) activity.findViewById(R.id.et_purpose_of_visit)).getText().toString();
        Map<String, Object> booking = book(activity);
        // The field shows a display name rather than the code "GatePass", and that shown text is
        // what the booking stores as Type.
        assertTrue(!"GatePass".equals(shown));
        assertEquals(shown, text(booking, "Type"));
        assertEquals("Gus Gardener", text(booking, "VisitorName"));
        assertEquals("C14", text(booking, "CustomerID"));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 2);
        // EndDate begins with today plus two days as yyyy-MM-dd; anything after that, such as a
        // time, is not checked.
        assertTrue(text(booking, "EndDate").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(end.getTime())));
    }

    @Test
    public void aStartDateInThePastIsRefused() {
        Activity activity = open("Delivery");
        activity.findViewById(R.id.et_start_date).performClick();
        // Yesterday as start date must be refused with a dialog.
        pickDate(-1);

        assertEquals("Please select a date that is not in the past.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDeliveryWithoutCompanyIsNotSent() {
        Activity activity = open("Delivery");
        activity.findViewById(R.id.btn_book).performClick();

        // A missing company is reported by a toast, not a dialog, and nothing is stored on the
        // server.
        assertEquals("Please fill in all the required details.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.bookings.bookings().isEmpty());
    }
}
