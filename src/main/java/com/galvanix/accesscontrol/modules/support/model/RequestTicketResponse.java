package com.galvanix.accesscontrol.modules.support.model;

import com.galvanix.openitemsdk.helpers.communication.SupportTicket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a ticket list request: the member's tickets and the support page's
 * contacts, disclaimer and user manual link. mContacts stays null when the answer has no
 * "Contacts" array.
 */
public class RequestTicketResponse {
    public List<SupportTicket> mTickets = new ArrayList<>();
    public List<SupportContact> mContacts;
    public String mDisclaimer;
    public String mUserManualURL;

    public RequestTicketResponse(JSONObject json) {
        JSONArray tickets = json.optJSONArray("SupportTickets");
        if (tickets != null) {
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.optJSONObject(i);
                if (ticket != null) {
                    mTickets.add(new SupportTicket(ticket));
                }
            }
        }

        JSONArray contacts = json.optJSONArray("Contacts");
        if (contacts != null) {
            mContacts = new ArrayList<>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact != null) {
                    mContacts.add(new SupportContact(contact));
                }
            }
        }

        mDisclaimer = json.isNull("Disclaimer") ? null : json.optString("Disclaimer");
        mUserManualURL = json.isNull("UserManualURL") ? null : json.optString("UserManualURL");
    }
}
