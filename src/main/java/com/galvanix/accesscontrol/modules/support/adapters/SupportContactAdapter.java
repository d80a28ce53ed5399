package com.galvanix.accesscontrol.modules.support.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.support.model.SupportContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the support contacts. Each row shows the contact's name and its number, mail address or
 * link.
 */
public class SupportContactAdapter extends RecyclerView.Adapter<SupportContactAdapter.ViewHolder> {

    public enum ContactType { W8R, WHATSAPP_LINK, LINK, MAIL, TELEPHONE, UNKNOWN }

    private final List<SupportContact> mContacts;

    public SupportContactAdapter(List<SupportContact> contacts) {
        mContacts = contacts != null ? contacts : new ArrayList<>();
    }

    /**
     * Links are told apart by host: wa.me and whatsapp.com are WhatsApp, a w8r host is W8R and any
     * other http(s) address is a plain link. "mailto:" or an '@' is mail, and a number made only of
     * digits, spaces, '+', '-' and brackets (with or without "tel:") is a telephone number.
     */
    public static ContactType getContactType(String contact) {
        if (contact == null || contact.trim().isEmpty()) {
            return ContactType.UNKNOWN;
        }
        String value = contact.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("http://") || value.startsWith("https://")) {
            if (value.contains("wa.me/") || value.contains("whatsapp.com")) {
                return ContactType.WHATSAPP_LINK;
            }
            if (value.contains("w8r.")) {
                return ContactType.W8R;
            }
            return ContactType.LINK;
        }
        if (value.startsWith("mailto:") || value.contains("@")) {
            return ContactType.MAIL;
        }
        if (value.replaceFirst("^tel:", "").matches("[0-9+\\-() ]+")) {
            return ContactType.TELEPHONE;
        }
        return ContactType.UNKNOWN;
    }

    public SupportContact getItem(int position) {
        return mContacts.get(position);
    }

    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SupportContact contact = mContacts.get(position);
        holder.tvContactName.setText(contact.mContactName);
        holder.tvContactNumber.setText(contact.mContactNumber);
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvContactName;
        final TextView tvContactNumber;

        ViewHolder(View itemView) {
            super(itemView);
            tvContactName = itemView.findViewById(R.id.tvSupportContactName);
            tvContactNumber = itemView.findViewById(R.id.tvSupportContactNumber);
        }
    }
}
