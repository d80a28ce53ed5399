package com.wyobi.contactpicker.contact;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A contact picked in the multi-contact picker, with its phone numbers by phone type
 * (ContactsContract.CommonDataKinds.Phone.TYPE_*). It travels back to the caller in the result
 * intent, so it is Serializable.
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mDisplayName;
    private final LinkedHashMap<Integer, String> mPhones = new LinkedHashMap<>();

    public Contact(long id, String displayName) {
        mId = id;
        mDisplayName = displayName == null ? "" : displayName;
    }

    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Contact addPhone(int type, String number) {
        if (number != null && !mPhones.containsKey(type))
            mPhones.put(type, number);
        return this;
    }

    /**
     * The number of the given phone type, or the contact's first number when it has none of
     * that type; "" when it has no number at all.
     */
    public String getPhone(int type) {
        if (mPhones.containsKey(type))
            return mPhones.get(type);
        for (Map.Entry<Integer, String> phone : mPhones.entrySet())
            return phone.getValue();
        return "";
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
