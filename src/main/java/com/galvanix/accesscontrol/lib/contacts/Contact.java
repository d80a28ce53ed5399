package com.galvanix.accesscontrol.lib.contacts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A visitor picked for a booking. The number holds a phone number, or an email address when the
 * visitor was picked by email.
 */
public class Contact {
    private String mContactName = "";
    private String mContactNumber = "";
    private final Map<String, Object> mExtras = new LinkedHashMap<>();

    public Contact setContactName(String contactName) {
        mContactName = contactName == null ? "" : contactName;
        return this;
    }

    public Contact setContactNumber(String contactNumber) {
        mContactNumber = contactNumber == null ? "" : contactNumber;
        return this;
    }

    public Contact putExtra(String key, Object value) {
        mExtras.put(key, value);
        return this;
    }

    public String getContactName() {
        return mContactName;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    public Map<String, Object> getExtras() {
        return mExtras;
    }

    /**
     * Where the booking is shared to: the phone number or the email address.
     */
    public String getContact() {
        return mContactNumber;
    }

    @Override
    public String toString() {
        return mContactName + " <" + mContactNumber + ">";
    }
}
