/*
 * Robolectric tests for AdvancedBookingActivity, run against a backend from BookingTestEnv and a
 * stub contacts provider registered under the "com.android.contacts" authority. open builds the
 * activity, with or without a preset purpose-of-visit code. pickOneContact presses Done and
 * answers the system contact picker through the stub provider. bookOneContact also waits for the
 * activity to finish and returns the newest booking the server stored. Other tests cover the group
 * picker, validation dialogs, the form of each purpose, date ordering through the
 * MaterialDatePicker, and choosing a residence.
 */
package com.galvanix.accesscontrol.modules.booking.channels.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.AutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.booking.BookingTestEnv;
import com.galvanix.accesscontrol.modules.booking.lib.BookingManager;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;

import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.pick;
import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.text;
import static com.galvanix.accesscontrol.modules.booking.BookingTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedBookingActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BookingTestEnv.start();
        // The single-contact picker answers with a content URI under this authority, so the stub
        // provider must be registered before any test delivers a picker result.
        Robolectric.setupContentProvider(BookingTestEnv.ContactsProvider.class, "com.android.contacts");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open(String purposeOfVisitCode) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AdvancedBookingActivity.class);
        // Without a code the activity opens with no preset purpose, and the test then chooses one
        // through pick.
        if (purposeOfVisitCode != null)
            intent.putExtra(AdvancedBookingActivity.EXTRA_PURPOSE_OF_VISIT_CODE, purposeOfVisitCode);
        return Robolectric.buildActivity(AdvancedBookingActivity.class, intent).setup().get();
    }

    /** Done, then the system picker returns one contact. */
    private static void pickOneContact(Activity activity, String name, String number) {
        activity.findViewById(R.id.done).performClick();
        // Pressing Done must launch ACTION_PICK, so the next activity started for a result is the
        // system picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The provider's static fields are set before the result is delivered, because the
        // activity reads the contact from the returned URI while handling it.
        BookingTestEnv.ContactsProvider.name = name;
        BookingTestEnv.ContactsProvider.number = number;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
    }

    /** One contact is picked; the booking is made and shared. */
    private Map<String, Object> bookOneContact(Activity activity, String name, String number) throws Exception {
        pickOneContact(activity, name, number);
        // Booking involves a server round trip, so the helper waits for the activity to finish
        // before checking the result code.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The newest booking is the last entry of the server's list.
        return server.bookings.bookings().get(server.bookings.bookings().size() - 1);
    }

    @Test
    public void oneContactIsBookedAndSharedThroughWhatsApp() throws Exception {
        Activity activity = open(null);
        pick(activity.findViewById(R.id.select_purpose_of_visit), "Visitor");
        pick(activity.findViewById(R.id.booking_visitor_type), "Contractor");
        ((NumberPicker) activity.findViewById(R.id.p_adults)).setValue(2);

        Map<String, Object> booking = bookOneContact(activity, "Val Visitor", "083 111 2222");

        assertEquals("Contractor", text(booking, "Type"));
        assertEquals("Visitor", text(booking, "PurposeOfVisit"));
        assertEquals("Val Visitor", text(booking, "VisitorName"));
        // None of CustomerID, TotalMinors or Permanent is set by this test, so these values come
        // from what the activity starts with.
        assertEquals("C12", text(booking, "CustomerID"));
        assertEquals("2", text(booking, "TotalAdults"));
        assertEquals("4", text(booking, "TotalMinors"));
        assertEquals(true, booking.get("Permanent"));
        assertTrue(!text(booking, "EndDate").isEmpty());
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        // The spaces of "083 111 2222" are removed, so the link carries 0831112222.
        assertTrue(shared.getData().toString().contains("phone=0831112222"));
        // The message sits URL-encoded in the link, so it is decoded before looking for the PIN
        // the server stored.
        assertTrue(Uri.decode(shared.getData().toString()).contains("PIN is " + booking.get("PIN")));
        // The booking's steps are written to the server log.
        waitFor(() -> server.contacts.logs().stream().anyMatch(log -> "PinBooking".equals(log.get("type"))
                && ("[" + BookingTestEnv.RESIDENT + "] Attempting to Book Pin: 1").equals(log.get("message"))));
    }

    @Test
    public void onlyTheLastContactPickedIsBookedAfterANumberIsRefused() throws Exception {
        Activity activity = open(null);
        pick(activity.findViewById(R.id.select_purpose_of_visit), "Visitor");
        // A contact without a number is not sent; one the server refuses is not sent again.
        pickOneContact(activity, "Nora Nonumber", "");
        pickOneContact(activity, "Rex Refused", "12345");
        // The server refuses "12345"; waiting for the error snackbar makes sure that failure is
        // handled before the next pick.
        waitFor(() -> isSnackbarShown(activity));

        Map<String, Object> booking = bookOneContact(activity, "Val Visitor", "0831112222");

        assertEquals("Val Visitor", text(booking, "VisitorName"));
        // Two CreatePIN requests: one for Rex Refused and one for Val Visitor, because Nora sent
        // none and Rex was not retried.
        assertEquals(2, server.requests().stream().filter(r -> r.contains("Cases/CreatePIN")).count());
    }

    @Test
    public void aGroupIsBookedThroughTheMultiContactPicker() throws Exception {
        Activity activity = open(null);
        pick(activity.findViewById(R.id.select_purpose_of_visit), "Visitor");
        // Choosing the group option makes Done open the multi-contact picker, started with request
        // code 2 instead of the system picker.
        pick(activity.findViewById(R.id.select_contact_via), "Group (Multiple Contacts)");
        activity.findViewById(R.id.done).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        // The group picker answers with an ArrayList of Contact under "RESULT_CONTACT_DATA"; each
        // contact here has one phone.
        ArrayList<com.wyobi.contactpicker.contact.Contact> group = new ArrayList<>();
        group.add(new com.wyobi.contactpicker.contact.Contact(1, "Ann").addPhone(2, "0831110001"));
        group.add(new com.wyobi.contactpicker.contact.Contact(2, "Ben").addPhone(2, "0831110002"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", group));
        waitFor(activity::isFinishing);

        List<Map<String, Object>> bookings = server.bookings.bookings();
        // One booking is stored per contact in list order, and the first link shared carries Ann's
        // number.
        assertEquals(2, bookings.size());
        assertEquals("Ann", text(bookings.get(0), "VisitorName"));
        assertEquals("0831110002", text(bookings.get(1), "VisitorNumber"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("phone=0831110001"));
    }

    @Test
    public void aGroupOutsideTheAllowedSizeIsRefused() throws Exception {
        Activity activity = open(null);
        pick(activity.findViewById(R.id.select_purpose_of_visit), "Visitor");
        pick(activity.findViewById(R.id.select_contact_via), "Group (Multiple Contacts)");
        activity.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // An empty list is below the allowed size of 2 to 10, so a dialog refuses it and no
        // booking reaches the server.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", new ArrayList<>()));

        assertEquals("Please select between 2 and 10 contacts.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.bookings.bookings().isEmpty());
    }

    @Test
    public void aGroupContactWithoutANumberIsRefused() throws Exception {
        Activity activity = open(null);
        pick(activity.findViewById(R.id.select_purpose_of_visit), "Visitor");
        pick(activity.findViewById(R.id.select_contact_via), "Group (Multiple Contacts)");
        activity.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<com.wyobi.contactpicker.contact.Contact> group = new ArrayList<>();
        // These contacts are built without addPhone, so neither has a number.
        group.add(new com.wyobi.contactpicker.contact.Contact(1, "Ann"));
        group.add(new com.wyobi.contactpicker.contact.Contact(2, "Ben"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", group));
        waitFor(() -> isSnackbarShown(activity));

        // The refusal dialog is counted twice, once for each contact without a number, while no
        // booking is sent and the activity stays open.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "No valid phone number is selected for this booking.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
        assertTrue(server.bookings.bookings().isEmpty());
        assertTrue(!activity.isFinishing());
    }

    private static boolean isSnackbarShown(Activity activity) {
        // Searching from the decor view finds the snackbar's text view wherever in the window it
        // was attached.
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text instanceof TextView && "Exception Whilst Generating Booking. Please try again.".equals(((TextView) text).getText().toString());
    }

    @Test
    public void aPurposeOfVisitMustBeChosen() {
        Activity activity = open(null);
        activity.findViewById(R.id.done).performClick();

        assertEquals("Please fill in all the required details.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Validation fails before the picker is launched, so no activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void eachPurposeOfVisitShowsItsOwnForm() {
        // Each purpose code changes the title, the labels and which fields show; for example,
        // ShortTermRental shows an end date capped at 30 days and hides minors.
        Activity sleepOver = open("SleepOver");
        assertEquals("Sleep over", ((TextView) sleepOver.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Guests", ((TextView) sleepOver.findViewById(R.id.tv_adults)).getText().toString());
        assertEquals(View.GONE, sleepOver.findViewById(R.id.end_date).getVisibility());
        assertEquals(View.GONE, sleepOver.findViewById(R.id.booking_visitor_type_layout).getVisibility());

        Activity rental = open("ShortTermRental");
        assertEquals("Max Booking Duration: 30 Days.", ((TextView) rental.findViewById(R.id.max_duration)).getText().toString());
        assertEquals(View.GONE, rental.findViewById(R.id.multi_entry_pin).getVisibility());
        assertEquals(View.VISIBLE, rental.findViewById(R.id.end_date).getVisibility());
        assertEquals(View.GONE, rental.findViewById(R.id.minors).getVisibility());

        Activity moveOut = open("MoveOutApplication");
        assertEquals("Move Out Date", ((TextView) moveOut.findViewById(R.id.select_date)).getText().toString());
        assertEquals(View.GONE, moveOut.findViewById(R.id.end_date).getVisibility());
        assertEquals(View.GONE, moveOut.findViewById(R.id.multi_entry_pin).getVisibility());
    }

    @Test
    public void aSleepOverIsBookedForItsGuestsWithASingleUsePin() throws Exception {
        Activity activity = open("SleepOver");
        assertEquals(View.GONE, activity.findViewById(R.id.multi_entry_pin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.minors).getVisibility());

        Map<String, Object> booking = bookOneContact(activity, "Sam Sleeper", "0836667777");

        // A sleep over gets a single-use PIN, so Permanent is false, and with minors hidden
        // TotalMinors is "0".
        assertEquals(false, booking.get("Permanent"));
        assertEquals("0", text(booking, "TotalMinors"));
    }

    @Test
    public void aMoveInIsBookedForItsDateWithTheEventTime() throws Exception {
        Activity activity = open("MoveInApplication");
        assertEquals("Move In Date", ((TextView) activity.findViewById(R.id.select_date)).getText().toString());

        Map<String, Object> booking = bookOneContact(activity, "Mo Mover", "0834445555");

        assertEquals("MoveInApplication", text(booking, "PurposeOfVisit"));
        // A move-in sends no end date, only its date with an event time.
        assertEquals("", text(booking, "EndDate"));
        assertTrue(text(booking, "EventTime").length() > 0);
        assertEquals(false, booking.get("Permanent"));
    }

    @Test
    public void noBookingIsShownOrSentEndingBeforeItStarts() throws Exception {
        BookingManager.init(RuntimeEnvironment.getApplication());
        // The defaults make the end (tomorrow) fall before the start (in three days), which the
        // activity must not show or send.
        BookingManager.getInstance().setDefaultBookingStartDate(day(3).toString());
        BookingManager.getInstance().setDefaultBookingEndDate(day(1).toString());
        Activity plain = open(null);
        // The date views keep their Date in the view tag, so the comparison reads the tags rather
        // than the shown text.
        assertTrue(!((Date) plain.findViewById(R.id.end_date).getTag()).before((Date) plain.findViewById(R.id.start_date).getTag()));

        Activity sleepOver = open("SleepOver");
        sleepOver.findViewById(R.id.date_picker).performClick();
        // Picking a day five days ahead for the sleep over sets the date that is booked.
        pickDay((AppCompatActivity) sleepOver, 5);
        Map<String, Object> booking = bookOneContact(sleepOver, "Sam Sleeper", "0836667777");

        // The picker's day is midnight UTC, which some time zones show as the evening before.
        assertTrue(text(booking, "Date").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(day(4))) >= 0);
        // Comparing as strings orders the dates correctly because they are written year first with
        // fixed-width fields.
        assertTrue(text(booking, "EndDate").compareTo(text(booking, "Date")) >= 0);
    }

    private static Date day(int daysFromToday) {
        // Adds whole days to the local now, keeping the current time of day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        return day.getTime();
    }

    /** Taps the day in the picker's calendar and confirms it. */
    private static void pickDay(AppCompatActivity activity, int daysFromToday) {
        // Idling lets the dialog opened by the earlier click attach, so it can be found by its
        // "BookingDatePicker" tag.
        ShadowLooper.idleMainLooper();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) activity.getSupportFragmentManager().findFragmentByTag("BookingDatePicker");
        View root = picker.getDialog().getWindow().getDecorView();
        // The dialog is measured and laid out by hand at 1080 by 20000 pixels, so the calendar's
        // grid views exist with room for their day cells.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        // The calendar's items are midnight UTC in milliseconds, so the local date five days ahead
        // is copied into a UTC calendar at 00:00.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DATE, daysFromToday);
        // clear drops the current time fields, so only year, month and day are set.
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        assertTrue(clickDay(root, utc.getTimeInMillis()));
        // The day is only selected until confirm is pressed, and the closing idle runs the
        // selection listener.
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean clickDay(View view, long day) {
        // Each month is a GridView whose adapter items are compared with the target milliseconds;
        // other view groups are searched depth first, giving false if no cell matches.
        if (view instanceof GridView) {
            GridView month = (GridView) view;
            for (int i = 0; i < month.getAdapter().getCount(); i++) {
                // Boxing the target makes equals match only a Long item of the same value, so
                // empty cells never match.
                if (Long.valueOf(day).equals(month.getAdapter().getItem(i)))
                    return month.performItemClick(null, i, i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickDay(((ViewGroup) view).getChildAt(i), day))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void choosingAResidenceMakesItActiveWithItsLimits() {
        Activity activity = open(null);
        AutoCompleteTextView residences = activity.findViewById(R.id.et_residences);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.residences).getVisibility());
        // The test account has two residences, so the picker is shown with both.
        assertEquals(2, residences.getAdapter().getCount());

        // Picking "14 Acacia Lane" must make its customer ID C14 active app-wide and apply its
        // limits: at most 4 adults, with 2 minors preset.
        pick(residences, "14 Acacia Lane");

        assertEquals("C14", AppData.getInstance().getCustomerIDOnly());
        assertEquals(4, ((NumberPicker) activity.findViewById(R.id.p_adults)).getMaxValue());
        assertEquals(2, ((NumberPicker) activity.findViewById(R.id.p_minors)).getValue());
    }
}
