/*
 * Requests one phone-number row from the platform contacts picker; the result arrives later under
 * REQUEST_CODE, not through the listener.
 */
package com.galvanix.accesscontrol.lib.contacts.selectvia;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;

/**
 * One phone contact, picked with the system contact picker (request code 1).
 */
public class SelectViaContactSelect implements ISelectContactVia {
    public static final String TAG = "Phone Contact";
    public static final int REQUEST_CODE = 1;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void selectContacts(Activity activity, OnContactSelectionListener listener) {
        // Pointing ACTION_PICK at the phone-data table makes the picker return a single phone row
        // rather than a whole contact; the listener argument is never called here.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public String toString() {
        return getTag();
    }
}
