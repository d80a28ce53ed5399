/*
 * Collects a booking's member, visitors, type, purpose, dates, customer ID, PIN choice and free
 * extras through chained setters. It turns the visitors into the JSON array used for a group
 * booking. A contact selection made elsewhere comes back through onContactsSelection, which only
 * forwards it to the listener. The list and map the getters return are the booking's own, so
 * changing them changes the booking.
 */
package com.galvanix.accesscontrol.modules.booking.lib;

import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A booking being made by a member for one or more visitors. The setters return the booking so
 * they can be chained.
 */
public class Booking {
    private final Contact mMember;
    private final List<Contact> mContacts = new ArrayList<>();
    private final HashMap<String, String> mExtras = new HashMap<>();
    private String mCustomerID = "";
    private String mBookingType = "";
    private String mPurposeOfVisit = "";
    private Date mBookingStartDate;
    private Date mBookingEndDate;
    private boolean mMultiUsePin = false;
    /**
     * Set by setOnContactSelectionListener; while it is null, selections are dropped.
     */
    private OnContactSelectionListener mOnContactSelectionListener;

    public Booking(Contact member) {
        mMember = member;
    }

    public Booking setBookingType(String bookingType) {
        mBookingType = bookingType;
        return this;
    }

    public Booking setBookingStartDate(Date bookingStartDate) {
        mBookingStartDate = bookingStartDate;
        return this;
    }

    public Booking setBookingEndDate(Date bookingEndDate) {
        mBookingEndDate = bookingEndDate;
        return this;
    }

    public Booking setCustomerID(String customerID) {
        mCustomerID = customerID;
        return this;
    }

    public Booking setMultiUsePin(boolean multiUsePin) {
        mMultiUsePin = multiUsePin;
        return this;
    }

    /**
     * Puts one key; a second call with the same key replaces its value.
     */
    public Booking setExtras(String key, String value) {
        mExtras.put(key, value);
        return this;
    }

    public Booking setPurposeOfVisit(String purposeOfVisit) {
        mPurposeOfVisit = purposeOfVisit;
        return this;
    }

    /**
     * Appends to the visitors already held. A null list is ignored, and a repeated contact is kept
     * twice.
     */
    public Booking addContacts(List<Contact> contacts) {
        if (contacts != null)
            mContacts.addAll(contacts);
        return this;
    }

    public void setOnContactSelectionListener(OnContactSelectionListener listener) {
        mOnContactSelectionListener = listener;
    }

    /**
     * Hands the picked visitors to the listener set by setOnContactSelectionListener; nothing
     * happens when none is set.
     */
    public void onContactsSelection(List<Contact> contacts) {
        if (mOnContactSelectionListener != null)
            mOnContactSelectionListener.onContactSelection(contacts);
    }

    public List<Contact> getContacts() {
        return mContacts;
    }

    public Contact getMember() {
        return mMember;
    }

    /**
     * Gives the customer ID set by setCustomerID, not the member contact's number.
     */
    public String getMemberId() {
        return mCustomerID;
    }

    public Date getBookingStartDate() {
        return mBookingStartDate;
    }

    public Date getBookingEndDate() {
        return mBookingEndDate;
    }

    public HashMap<String, String> getExtras() {
        return mExtras;
    }

    public boolean isMultiUsePin() {
        return mMultiUsePin;
    }

    public String getBookingType() {
        return mBookingType;
    }

    public String getPurposeOfVisit() {
        return mPurposeOfVisit;
    }

    /**
     * One object per visitor, for a group booking: its name, number and extras, and the member
     * and residence it is booked by.
     */
    public JSONArray getContactsAsJSONArray() throws JSONException {
        JSONArray visitors = new JSONArray();

        // An empty visitor list gives an empty array.
        for (Contact contact : mContacts) {
            JSONObject visitor = new JSONObject();
            visitor.put("ContactName", contact.getContactName());
            visitor.put("ContactNumber", contact.getContactNumber());
            // Each contact extra is written as text with String.valueOf, so a null value becomes
            // "null". An extra named ContactName or ContactNumber replaces the value put above.
            for (Map.Entry<String, Object> extra : contact.getExtras().entrySet()) {
                visitor.put(extra.getKey(), String.valueOf(extra.getValue()));
            }
            // These three are put last, so they win over any contact extra of the same name.
            // VisitorType comes from the booking type, and the member number is empty when there
            // is no member.
            visitor.put("MembershipNumber", mMember != null ? mMember.getContactNumber() : "");
            visitor.put("CustomerID", mCustomerID);
            visitor.put("VisitorType", mBookingType);
            visitors.put(visitor);
        }

        return visitors;
    }

    @Override
    public String toString() {
        // Gives only the count of visitors, not the visitors themselves.
        return "Booking{type=" + mBookingType + ", customer=" + mCustomerID + ", purpose=" + mPurposeOfVisit
                + ", start=" + mBookingStartDate + ", end=" + mBookingEndDate + ", multiUse=" + mMultiUsePin
                + ", contacts=" + mContacts.size() + ", extras=" + mExtras + "}";
    }
}
