/*
 * Tests the ticket details dialog that opens when a ticket on the support tab is tapped.
 * openTicket sets the supervisor flag, seeds one AppProblem ticket for the resident or for another
 * contact, opens the tab and taps row 0. It keeps the ticket in mTicket for guid(). reply types
 * into etReply, clicks btnReply, and waits until the history matches the server's. The tests then
 * read the ticket's state back from server.support.
 */
package com.galvanix.accesscontrol.modules.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.DownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TicketDetailsFragmentTest extends SupportTestHost {

    private Map<String, Object> mTicket;

    private TicketDetailsFragment openTicket(boolean supervisor, boolean own) throws Exception {
        setSupervisor(supervisor);
        // With own false, the ticket is filed under a newly added contact, so it does not belong
        // to the signed-in resident.
        mTicket = server.support.addTicket(own ? me : server.contacts.addContact("0831112222", "Other Resident"),
                "AppProblem", "The app logs me out");
        SupportFragment list = openTab();
        tapRow(list.mRecyclerTickets, 0);
        TicketDetailsFragment details = (TicketDetailsFragment) dialog("SupportFragment");
        // The content pane becomes visible only once the details have loaded.
        waitFor(() -> details.mContent.getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Collects every status entry the dropdown's adapter offers, in order.
     */
    private static List<Object> states(TicketDetailsFragment details) {
        ListAdapter adapter = details.sStatusTypeSpinner.getAdapter();
        List<Object> states = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) states.add(adapter.getItem(i));
        return states;
    }

    private void reply(TicketDetailsFragment details, String text) {
        details.etReply.setText(text);
        details.btnReply.performClick();
        // Finished when the box has been cleared, the history is visible, and its row count equals
        // the server's history for this ticket, for example 1 after a first reply.
        waitFor(() -> details.etReply.length() == 0 && details.rvTicketHistory.getVisibility() == View.VISIBLE
                && details.rvTicketHistory.getAdapter().getItemCount() == server.support.history(guid()).size());
    }

    private String guid() {
        return String.valueOf(mTicket.get("TicketGUID"));
    }

    @Test
    public void tappedTicketOpensItsDetails() throws Exception {
        TicketDetailsFragment details = openTicket(false, true);

        assertEquals("#" + guid() + " - AppProblem", details.tvPageHeading.getText().toString());
        // The ticket's "AppProblem" category is expected to show as "App problem".
        assertEquals("App problem", details.tvQueryType.getText().toString());
        assertEquals("The app logs me out", details.tvDescription.getText().toString());
        assertEquals("Logged", details.sStatusTypeSpinner.getText().toString());
        assertEquals(View.VISIBLE, details.bReplyBar.getVisibility());
        // The attachment area is expected to be hidden for this ticket.
        assertEquals(View.GONE, details.lAttachment.getVisibility());
    }

    @Test
    public void backClosesAnUnchangedTicket() throws Exception {
        TicketDetailsFragment details = openTicket(false, true);

        // Back is sent as a DOWN and then an UP key event; the unchanged ticket's dialog must then
        // go away, so the tag lookup returns null.
        details.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        details.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        waitFor(() -> dialog("SupportFragment") == null);
    }

    @Test
    public void replyIsPostedAndShownInTheHistory() throws Exception {
        TicketDetailsFragment details = openTicket(false, true);

        reply(details, "Any news?");

        // The reply becomes the first history entry, and because no status was picked the state
        // stays "Logged".
        assertEquals("Any news?", server.support.history(guid()).get(0).get("Reply"));
        assertEquals("Logged", server.support.ticket(guid()).get("State"));
    }

    @Test
    public void ownerMayOnlyResolveAnOpenTicket() throws Exception {
        TicketDetailsFragment details = openTicket(false, true);
        // An owner who is not a supervisor is offered only "Resolved".
        assertEquals(List.of("Resolved"), states(details));

        pick(details.sStatusTypeSpinner, "Resolved");
        // The reply button stays enabled after a status is picked; the server state is checked
        // only after the reply is posted.
        assertTrue(details.btnReply.isEnabled());
        reply(details, "Works again, thanks");

        assertEquals("Resolved", server.support.ticket(guid()).get("State"));
        assertEquals("Resolved", details.sStatusTypeSpinner.getText().toString());
    }

    @Test
    public void supervisorMayCloseAnotherResidentsTicket() throws Exception {
        TicketDetailsFragment details = openTicket(true, false);
        // A supervisor is offered seven states, among them "Closed".
        assertEquals(7, states(details).size());

        pick(details.sStatusTypeSpinner, "Closed");
        reply(details, "Fixed in the new release");

        assertEquals("Closed", server.support.ticket(guid()).get("State"));
        // The reply bar stays visible after the ticket is closed.
        assertEquals(View.VISIBLE, details.bReplyBar.getVisibility());
    }

    @Test
    public void reportButtonDownloadsTheTicketReport() throws Exception {
        TicketDetailsFragment details = openTicket(false, true);
        File downloads = OpenItemSDK.getFolder(DownloadHelper.DOWNLOADS_FOLDER);

        details.getView().findViewById(com.galvanix.accesscontrol.R.id.btnReport).performClick();

        // Polls until exactly one non-empty file named with "supportticket_" and the GUID exists.
        waitFor(() -> {
            File[] files = downloads.listFiles((dir, name) -> name.startsWith("supportticket_" + guid()));
            return files != null && files.length == 1 && files[0].length() > 0;
        });
        // The server must have received the PDF request whose URL-encoded target is
        // /supporttickets/report/<guid>?ExportToPDF=true.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("PDF/Index?target=%2Fsupporttickets%2Freport%2F" + guid() + "%3FExportToPDF%3Dtrue")));
    }
}
