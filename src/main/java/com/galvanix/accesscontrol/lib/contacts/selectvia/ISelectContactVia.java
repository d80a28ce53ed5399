package com.galvanix.accesscontrol.lib.contacts.selectvia;

import android.app.Activity;

import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;

/**
 * A way of picking the visitors of a booking. toString() gives the tag, which is also the text
 * shown in the drop-down. Pickers that run as another activity return through the calling
 * activity's onActivityResult; the others call the listener themselves.
 */
public interface ISelectContactVia {
    String getTag();

    void selectContacts(Activity activity, OnContactSelectionListener listener);
}
