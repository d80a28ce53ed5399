/*
 * Drives the support tab through SupportTestHost against a BackendServer that each test seeds, and
 * checks what the ticket list, contact list, disclaimer and manual button show. Each test adds
 * tickets or package-manager entries first, then opens the tab and acts through views with typing,
 * clicks and touch taps. Results are polled with waitFor because server replies are delivered on
 * the main looper. The last test instead launches MainActivity with a VIEW intent and expects the
 * ticket details dialog under the tag "SupportFragment".
 */
package com.galvanix.accesscontrol.modules.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.DownloadHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest extends SupportTestHost {

    /**
     * The RecyclerView is measured and laid out first because findViewByPosition only finds rows
     * that have been laid out.
     */
    private static String rowSummary(SupportFragment fragment, int position) {
        View row = layOut(fragment.mRecyclerTickets).getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.tvSummary)).getText().toString();
    }

    @Test
    public void listShowsOwnTicketsContactsDisclaimerAndManual() {
        // The second ticket is filed under a newly added contact, so a count of one shows that the
        // list holds only the signed-in resident's tickets.
        Map<String, Object> mine = server.support.addTicket(me, "Security", "Gate motor is noisy");
        server.support.addTicket(server.contacts.addContact("0831112222", "Other Resident"), "Maintenance", "Not mine");

        SupportFragment fragment = openTab();

        assertEquals(1, fragment.mRecyclerTickets.getAdapter().getItemCount());
        // The summary is "#", then the TicketGUID, then " - " and the category, for example
        // "#<guid> - Security".
        assertEquals("#" + mine.get("TicketGUID") + " - Security", rowSummary(fragment, 0));
        // These are the same three rows that contactRowsStartDialLinkAndMail taps as phone, mail
        // and web link.
        assertEquals(3, fragment.rvContacts.getAdapter().getItemCount());
        assertEquals(View.GONE, fragment.lContactError.getVisibility());
        assertTrue(fragment.tvDisclaimer.getText().toString().startsWith("Support tickets are answered"));
        assertEquals(View.VISIBLE, fragment.btnManual.getVisibility());
    }

    @Test
    public void emptyListStillShowsContacts() {
        // openTab itself waits for lContacts to become visible, so with no tickets this test would
        // time out there if the contacts never showed.
        SupportFragment fragment = openTab();

        assertEquals(0, fragment.mRecyclerTickets.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.lContacts.getVisibility());
    }

    @Test
    public void searchNarrowsTheList() {
        server.support.addTicket(me, "Security", "Gate motor is noisy");
        server.support.addTicket(me, "Maintenance", "Street light out");
        SupportFragment fragment = openTab();
        assertEquals(2, fragment.mRecyclerTickets.getAdapter().getItemCount());

        // The count is polled rather than read straight after setText, so that work queued on the
        // main looper runs first; "light" matches only "Street light out".
        fragment.etSearchBox.setText("light");
        waitFor(() -> fragment.mRecyclerTickets.getAdapter().getItemCount() == 1);

        // Clearing the box must bring both tickets back.
        fragment.etSearchBox.setText("");
        waitFor(() -> fragment.mRecyclerTickets.getAdapter().getItemCount() == 2);
    }

    @Test
    public void refreshButtonFetchesNewTickets() {
        SupportFragment fragment = openTab();
        // The ticket is added after the tab has loaded, so only a fresh fetch can show it.
        server.support.addTicket(me, "Security", "Logged at the office");

        // The button is found on the activity rather than the fragment. The indicator must be on
        // straight after the click, before the looper delivers the reply, and off again once the
        // new row is listed.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertTrue(fragment.lRefreshTickets.isRefreshing());

        waitFor(() -> fragment.mRecyclerTickets.getAdapter().getItemCount() == 1);
        assertFalse(fragment.lRefreshTickets.isRefreshing());
    }

    @Test
    public void contactRowsStartDialLinkAndMail() {
        // A mail client declared as real ones are: it takes mailto: links.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("mail.client", "mail.client.Compose"));
        // Registering ACTION_SENDTO with the DEFAULT category and the mailto scheme lets a mailto
        // intent resolve to the added component, so the mail row has an activity to start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("mail.client", "mail.client.Compose"), filter);
        SupportFragment fragment = openTab();

        // getNextStartedActivity returns the started intents one at a time, so each row is checked
        // right after it is tapped: row 0 dials, row 1 mails and row 2 opens a link.
        tapRow(fragment.rvContacts, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0115550100"), dial.getData());

        tapRow(fragment.rvContacts, 1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@estate.example", mail.getData().getSchemeSpecificPart());
        // The address is expected both in the mailto data and in EXTRA_EMAIL.
        assertArrayEquals(new String[]{"support@estate.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tapRow(fragment.rvContacts, 2);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://help.estate.example"), link.getData());
    }

    @Test
    public void manualButtonDownloadsTheManual() throws Exception {
        SupportFragment fragment = openTab();
        // The file is deleted first so that a leftover from an earlier run cannot satisfy the
        // length check.
        File manual = new File(OpenItemSDK.getFolder(DownloadHelper.DOWNLOADS_FOLDER), "SupportManual.pdf");
        manual.delete();

        fragment.btnManual.performClick();

        waitFor(() -> manual.length() > 0);
        // A non-empty file is not enough: its bytes must also start with the PDF header "%PDF".
        assertTrue(new String(Files.readAllBytes(manual.toPath())).startsWith("%PDF"));
    }

    @Test
    public void deepLinkOpensThatTicketOnTheSupportTab() throws Exception {
        Map<String, Object> ticket = server.support.addTicket(me, "Security", "Opened from a link");
        // The MobileAppSupportTickets flag is set both on the server and in AppData's stored
        // contact result, the same way setSupervisor sets IsSupervisor.
        server.contacts.setConfig("MobileAppSupportTickets", true);
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("MobileAppSupportTickets", true));
        // The link is the server base URL, then "SupportTickets/", then the ticket's GUID.
        Uri link = Uri.parse(server.getBaseUrl() + "SupportTickets/" + ticket.get("TicketGUID"));

        startActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link));

        // The dialog is looked up on the activity's fragment manager under the same tag that is
        // used after tapping a row.
        TicketDetailsFragment details = (TicketDetailsFragment) dialog("SupportFragment");
        assertNotNull(details);
        // Both the content pane and the heading are filled in only after the main looper has run,
        // so the test waits for both.
        waitFor(() -> details.mContent.getVisibility() == View.VISIBLE && details.tvPageHeading.length() > 0);
        assertEquals("#" + ticket.get("TicketGUID") + " - Security", details.tvPageHeading.getText().toString());
        assertEquals("Opened from a link", details.tvDescription.getText().toString());
    }
}
