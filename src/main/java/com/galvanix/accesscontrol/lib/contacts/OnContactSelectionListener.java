/*
 * Callback that receives the contacts picked for a booking as one list.
 */
package com.galvanix.accesscontrol.lib.contacts;

import java.util.List;

public interface OnContactSelectionListener {
    void onContactSelection(List<Contact> selectedContacts);
}
