/*
 * A RecyclerView adapter for a ticket's history entries. Each row is inflated from the
 * support_history layout, its ViewHolder looks up the three text views once, and onBindViewHolder
 * fills them from the History at that position.
 */
package com.galvanix.accesscontrol.modules.support.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.support.model.SupportTicketDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a ticket's replies: who wrote each one, when, the state it left the ticket in and the
 * text.
 */
public class SupportHistoryAdapter extends RecyclerView.Adapter<SupportHistoryAdapter.ViewHolder> {

    private final List<SupportTicketDetails.History> mHistory;

    public SupportHistoryAdapter(List<SupportTicketDetails.History> history) {
        // A null list becomes an empty one, so getItemCount gives 0 instead of throwing. A given
        // list is kept by reference, so the caller's later changes reach this adapter's rows.
        mHistory = history != null ? history : new ArrayList<>();
    }

    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SupportTicketDetails.History item = mHistory.get(position);
        // History fields default to "", so a missing name gives a heading that begins with " - ".
        // The date is shown as the server's text, with no formatting.
        holder.tvHistoryHeading.setText(String.format("%s - %s", item.ContactName, item.CreationDate));
        holder.tvHistoryState.setText(item.State);
        holder.tvHistoryReply.setText(item.Reply);
    }

    @Override
    public int getItemCount() {
        return mHistory.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvHistoryHeading;
        final TextView tvHistoryState;
        final TextView tvHistoryReply;

        ViewHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, so binding a recycled row does not search its view
            // tree again.
            tvHistoryHeading = itemView.findViewById(R.id.tvHistoryHeading);
            tvHistoryState = itemView.findViewById(R.id.tvHistoryState);
            tvHistoryReply = itemView.findViewById(R.id.tvHistoryReply);
        }
    }
}
