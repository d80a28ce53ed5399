/*
 * Builds its screen in code as a multi-choice ListView above an OK button, and fills it from the
 * phone numbers provider once read-contacts permission is held or granted. Phone rows are grouped
 * per contact ID into Contact objects in display-name order. The checked list positions map
 * straight onto mContacts when OK is pressed, and a refused permission ends the activity as
 * cancelled.
 */
package com.wyobi.contactpicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wyobi.contactpicker.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the phone contacts with a tick box each. Done returns the ticked ones as an
 * ArrayList of Contact in RESULT_CONTACT_DATA with RESULT_OK; back returns RESULT_CANCELED.
 */
public class ContactPickerActivity extends Activity {
    public static final String RESULT_CONTACT_DATA = "RESULT_CONTACT_DATA";
    /**
     * Used only to match the permission reply.
     */
    private static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Backs the adapter directly, so list positions are indexes into this list.
     */
    private final ArrayList<Contact> mContacts = new ArrayList<>();
    private ArrayAdapter<Contact> mAdapter;
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mList = new ListView(this);
        // Height 0 with weight 1 lets the list take all the space the button leaves.
        layout.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> done());
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);

        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mContacts);
        mList.setAdapter(mAdapter);

        // With the permission already held, contacts load at once; otherwise loading waits for the
        // permission reply.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Anything but a grant of this request cancels, including the empty result of an
        // interrupted request.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadContacts() {
        // This column order fixes the cursor indexes used below: 0 is the ID, 1 the name, 2 the
        // number and 3 the type.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};

        // Insertion order keeps contacts in the cursor's name order while merging the phone rows
        // of one contact. Example: rows (7, Ann, mobile) and (7, Ann, work) give one Contact 7
        // with two numbers.
        Map<Long, Contact> byId = new LinkedHashMap<>();
        try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // A null cursor leaves the list empty.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                Contact contact = byId.get(id);
                if (contact == null) {
                    contact = new Contact(id, c.getString(1));
                    byId.put(id, contact);
                }
                // addPhone keeps only the first number seen for each phone type.
                contact.addPhone(c.getInt(3), c.getString(2));
            }
        }

        mContacts.clear();
        mContacts.addAll(byId.values());
        mAdapter.notifyDataSetChanged();
    }

    private void done() {
        ArrayList<Contact> selected = new ArrayList<>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        // Checked positions index mContacts, so the list must not be reordered between display and
        // here.
        for (int i = 0; i < mContacts.size(); i++) {
            if (checked.get(i))
                selected.add(mContacts.get(i));
        }

        Intent data = new Intent();
        // ArrayList and Contact are both Serializable, so the whole selection travels as one
        // extra.
        data.putExtra(RESULT_CONTACT_DATA, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
