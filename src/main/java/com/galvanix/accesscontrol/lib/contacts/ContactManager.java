package com.galvanix.accesscontrol.lib.contacts;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.galvanix.accesscontrol.lib.contacts.selectvia.ISelectContactVia;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaContactSelect;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaEmailAddressInput;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaEmailAddressSelect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of the ways visitors can be picked, keyed by tag and kept in the order
 * they were added. Picking one phone contact, picking an email address and typing an email
 * address are offered from the start.
 */
public class ContactManager {
    private static ContactManager mInstance;
    private final Map<String, ISelectContactVia> mOptions = new LinkedHashMap<>();

    private ContactManager() {
        addOption(new SelectViaContactSelect())
                .addOption(new SelectViaEmailAddressSelect())
                .addOption(new SelectViaEmailAddressInput());
    }

    public static ContactManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }

        return mInstance;
    }

    public ContactManager addOption(ISelectContactVia option) {
        if (!mOptions.containsKey(option.getTag())) {
            mOptions.put(option.getTag(), option);
        }

        return this;
    }

    public ContactManager removeOption(ISelectContactVia option) {
        mOptions.remove(option.getTag());

        return this;
    }

    public static int getOptionSize() {
        return getInstance().mOptions.size();
    }

    public List<ISelectContactVia> getOptions() {
        return new ArrayList<>(mOptions.values());
    }

    public ISelectContactVia getSelectContactViaByTag(String tag) {
        for (ISelectContactVia option : mOptions.values()) {
            if (option.getTag().equalsIgnoreCase(tag)) {
                return option;
            }
        }

        return null;
    }

    public static ArrayAdapter<ISelectContactVia> getAdapter(Context context) {
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, getInstance().getOptions());
    }

    /**
     * Starts the given way of picking and returns the listener, which the caller keeps to hand
     * the picked contacts to once they come back.
     */
    public static OnContactSelectionListener selectContacts(Activity activity, ISelectContactVia selectContactVia, OnContactSelectionListener listener) {
        selectContactVia.selectContacts(activity, listener);

        return listener;
    }
}
