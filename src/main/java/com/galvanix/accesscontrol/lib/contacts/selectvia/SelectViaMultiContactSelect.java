package com.galvanix.accesscontrol.lib.contacts.selectvia;

import android.app.Activity;
import android.content.Intent;

import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;
import com.wyobi.contactpicker.ContactPickerActivity;

/**
 * Several phone contacts for a group booking, picked with the multi-contact picker (request
 * code 2). They come back in RESULT_CONTACT_DATA.
 */
public class SelectViaMultiContactSelect implements ISelectContactVia {
    public static final String TAG = "Group (Multiple Contacts)";
    public static final int REQUEST_CODE = 2;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void selectContacts(Activity activity, OnContactSelectionListener listener) {
        activity.startActivityForResult(new Intent(activity, ContactPickerActivity.class), REQUEST_CODE);
    }

    @Override
    public String toString() {
        return getTag();
    }
}
