package com.galvanix.accesscontrol.lib.contacts.selectvia;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;

/**
 * One email address, picked from the contacts with the system picker (request code 1). The
 * address comes back in the same column as a phone number does.
 */
public class SelectViaEmailAddressSelect implements ISelectContactVia {
    public static final String TAG = "Email Contact";
    public static final int REQUEST_CODE = 1;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void selectContacts(Activity activity, OnContactSelectionListener listener) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public String toString() {
        return getTag();
    }
}
