/*
 * Keeps one process-wide registry of share channels, keyed by each option's label resource ID, and
 * serves it to lists, adapters and a bottom action sheet. An option enters only if its register()
 * returns true. Because the key is the label, a second option with the same label replaces the
 * first. showShareViaActionSheet changes the shared registry depending on whether the recipient is
 * an email address, so later readers of getOptions see that adjusted set. shareVia packs
 * recipient, subject and message into a Bundle and returns whatever Throwable the option's onShare
 * gives back.
 */
package com.galvanix.accesscontrol.lib.sharing;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;

import com.galvanix.accesscontrol.lib.sharing.sharevia.IShareVia;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaEmail;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaOther;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaSMS;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaSignal;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaTelegram;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaWhatsapp;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaWhatsappBusiness;
import com.galvanix.accesscontrol.lib.ui.ShareViaBottomActionSheet;
import com.galvanix.openitemsdk.helpers.EmailHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareManager {
    private static ShareManager mInstance;
    /**
     * A HashMap keyed by label ID, so getOptions returns options in hash order, not in the order
     * they were added.
     */
    private Map<Integer, IShareVia> mShareOptions = new HashMap<>();

    /**
     * Registers the default channels; each one is kept only if its own register() allows it.
     */
    private ShareManager() {
        //Add Share To Channels
        addOption(new ShareViaWhatsapp())
                .addOption(new ShareViaSMS()) //Standard SMS
                .addOption(new ShareViaTelegram())
                .addOption(new ShareViaOther())
                .addOption(new ShareViaWhatsappBusiness())
                .addOption(new ShareViaSignal());
    }

    public static ShareManager getInstance() {
        if (mInstance == null) {
            mInstance = new ShareManager();
        }

        return mInstance;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ShareManager addOption(IShareVia option) {
        if (option.register()) {
            mShareOptions.put(option.getLabel(), option);
        }

        return this;
    }

    /**
     * Removal goes by label, so a freshly created option removes the registered instance with the
     * same label. Nothing is removed when register() is false.
     */
    public ShareManager removeOption(IShareVia option) {
        if (option.register()) {
            mShareOptions.remove(option.getLabel());
        }

        return this;
    }

    /**
     * Static and does not create the instance, so it reports 0 until getInstance has run once.
     */
    public static int getOptionSize() {
        if (mInstance == null || mInstance.mShareOptions == null) {
            return 0;
        }

        return mInstance.mShareOptions.size();
    }

    /**
     * Compares each option's toString with the tag, ignoring case. The first hit in map order
     * wins, and null is returned when nothing matches.
     */
    public IShareVia getShareViaByTag(String tag) {
        for (IShareVia option : mShareOptions.values()) {
            String name = option.toString();
            if (!StringHelper.isNullOrEmpty(name) && name.equalsIgnoreCase(tag)) {
                return option;
            }
        }

        return null;
    }

    public List<IShareVia> getOptions() {
        // Returns a copy, so callers can reorder or trim it without touching the registry.
        return new ArrayList<>(mShareOptions.values());
    }

    public static ArrayAdapter<IShareVia> getAdapter(Context context) {
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ShareManager.getInstance().getOptions());
    }

    public static Throwable shareVia(Context context, IShareVia option, String toPhoneNumber, String message) {
        // Delegates with an empty subject.
        return shareVia(context, option, toPhoneNumber, "", message);
    }

    public static Throwable shareVia(Context context, IShareVia option, String toPhoneNumber, String subject, String message) {
        Bundle extra = new Bundle();
        // The keys match the ones put into the action sheet's arguments below.
        extra.putString("EXTRA_RECIPIENT_NUMBER", toPhoneNumber);
        extra.putString("EXTRA_RESULT", message);
        extra.putString("EXTRA_RECIPIENT_SUBJECT", subject);

        return option.onShare(context, extra);
    }

    public static void showShareViaActionSheet(FragmentManager fm, String toPhoneNumber, String message) {
        showShareViaActionSheet(fm, toPhoneNumber, message, null);
    }

    public static void showShareViaActionSheet(FragmentManager fm, String toPhoneNumber, String message, ShareOptionsAdapter.OnShareListener listener) {
        // Both the recipient and the message must be non-empty; otherwise the method returns
        // without showing anything.
        if (!StringHelper.isNullOrEmpty(toPhoneNumber) && !StringHelper.isNullOrEmpty(message)) {
            // For an email recipient, Email is added and WhatsApp and SMS are removed from the
            // shared instance. Any other recipient gets WhatsApp and SMS back, without Email.
            if (EmailHelper.validateEmail(toPhoneNumber)) {
                ShareManager.getInstance().addOption(new ShareViaEmail());
                ShareManager.getInstance().removeOption(new ShareViaWhatsapp());
                ShareManager.getInstance().removeOption(new ShareViaSMS());
            } else {
                ShareManager.getInstance().removeOption(new ShareViaEmail());
                ShareManager.getInstance().addOption(new ShareViaWhatsapp());
                ShareManager.getInstance().addOption(new ShareViaSMS());
            }

            ShareViaBottomActionSheet actionSheet = new ShareViaBottomActionSheet();
            // The listener is null when the three-argument overload is used.
            actionSheet.setOnShareListener(listener);

            // Only the message and recipient are passed to the sheet; no subject is included.
            Bundle args = new Bundle();
            args.putString("EXTRA_RESULT", message);
            args.putString("EXTRA_RECIPIENT_NUMBER", toPhoneNumber);

            actionSheet.setArguments(args);
            actionSheet.show(fm, "ShareVia");
        }
    }
}
