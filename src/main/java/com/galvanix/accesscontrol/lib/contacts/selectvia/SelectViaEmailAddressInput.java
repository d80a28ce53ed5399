/*
 * Builds a two-field dialog in code. On OK it trims both fields, checks the address against the
 * platform email pattern and hands a one-item contact list to the listener. selectContacts itself
 * returns at once; the listener runs later from the OK button's click handler, on the UI thread.
 */
package com.galvanix.accesscontrol.lib.contacts.selectvia;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.contacts.OnContactSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor typed in by name and email address. The listener is called as soon as a valid
 * address is entered.
 */
public class SelectViaEmailAddressInput implements ISelectContactVia {
    public static final String TAG = "Email Address";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void selectContacts(Activity activity, OnContactSelectionListener listener) {
        // Built in code, so no layout resource is involved; the fields stack top to bottom, name
        // first.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText name = new EditText(activity);
        name.setHint(R.string.visitor_name);
        // Input types only shape the keyboard; neither field is checked while it is typed.
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(name);

        EditText email = new EditText(activity);
        email.setHint(R.string.visitor_email_address);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_visitor_email)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String address = email.getText().toString().trim();
                    if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                        Toast.makeText(activity, R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<Contact> contacts = new ArrayList<>();
                    // The name is not validated and may be empty; the address is stored through
                    // setContactNumber.
                    contacts.add(new Contact()
                            .setContactName(name.getText().toString().trim())
                            .setContactNumber(address));
                    listener.onContactSelection(contacts);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public String toString() {
        return getTag();
    }
}
