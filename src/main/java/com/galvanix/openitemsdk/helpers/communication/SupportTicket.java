/*
 * Holds one support ticket for local Realm storage, filled field by field through its setters or
 * in one step from a server JSON object. The JSON constructor copies each field from the key of
 * the same name and turns JSON null or a missing key into a Java null. It passes the CreationDate
 * text through parseDate, so a bad date never stops the rest of the ticket from being read.
 */
package com.galvanix.openitemsdk.helpers.communication;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A support ticket as stored in Realm, keyed by its GUID. The fields carry the server's names.
 * StateId is the position of the state in the app's TicketState list, and StateColor is the
 * state's colour as hex without '#'.
 */
public class SupportTicket extends RealmObject {

    /**
     * Realm primary key: at most one stored ticket per GUID.
     */
    @PrimaryKey
    private String TicketGUID;
    private String Description;
    private String QueryType;
    private String PhotoGUID;
    private Date CreationDate;
    private String State;
    private int StateId;
    private String StateColor;
    private String ContactName;
    private String ContactGuid;
    private String CustomerID;
    private String Reply;

    /**
     * Realm needs a public no-argument constructor to create the objects it loads.
     */
    public SupportTicket() {
    }

    /**
     * Reads a ticket from the server's JSON. A missing or unreadable CreationDate gives null.
     */
    public SupportTicket(JSONObject json) {
        TicketGUID = optString(json, "TicketGUID");
        Description = optString(json, "Description");
        QueryType = optString(json, "QueryType");
        PhotoGUID = optString(json, "PhotoGUID");
        // The text is read first, so a JSON null reaches parseDate as null rather than as text.
        CreationDate = parseDate(optString(json, "CreationDate"));
        State = optString(json, "State");
        // optInt gives 0 when StateId is missing, null or not numeric, so such a ticket reads as
        // the state at position 0.
        StateId = json.optInt("StateId");
        StateColor = optString(json, "StateColor");
        ContactName = optString(json, "ContactName");
        ContactGuid = optString(json, "ContactGuid");
        CustomerID = optString(json, "CustomerID");
        Reply = optString(json, "Reply");
    }

    private static String optString(JSONObject json, String name) {
        // isNull is true for both a missing key and JSON null. Any other value, a number included,
        // comes back as its text, e.g. 42 becomes "42".
        return json.isNull(name) ? null : json.optString(name);
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
            // The pattern has no zone, so the time is read in the device's default time zone.
            // Parsing stops after the seconds, so anything after them, such as fractional seconds,
            // is ignored.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
        } catch (ParseException e) {
            // Text that does not match the pattern from its start gives null instead of failing
            // the whole ticket.
            return null;
        }
    }

    public String getTicketGUID() {
        return TicketGUID;
    }

    public void setTicketGUID(String ticketGUID) {
        TicketGUID = ticketGUID;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getQueryType() {
        return QueryType;
    }

    public void setQueryType(String queryType) {
        QueryType = queryType;
    }

    public String getPhotoGUID() {
        return PhotoGUID;
    }

    public Date getCreationDate() {
        return CreationDate;
    }

    public void setCreationDate(Date creationDate) {
        CreationDate = creationDate;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public int getStateId() {
        return StateId;
    }

    public void setStateId(int stateId) {
        StateId = stateId;
    }

    public String getStateColor() {
        return StateColor;
    }

    public void setStateColor(String stateColor) {
        StateColor = stateColor;
    }

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getContactGuid() {
        return ContactGuid;
    }

    public void setContactGuid(String contactGuid) {
        ContactGuid = contactGuid;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public String getReply() {
        return Reply;
    }
}
