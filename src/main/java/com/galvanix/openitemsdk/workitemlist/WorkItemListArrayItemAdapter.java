package com.galvanix.openitemsdk.workitemlist;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.UIHelper;

import java.util.ArrayList;

/**
 * Binds work item rows. The enforce-sequence flag is read on every bind, so a change shows only
 * when rows are rebound.
 */
public class WorkItemListArrayItemAdapter extends RecyclerView.Adapter<WorkItemListArrayItemAdapter.ViewHolder>
        implements Filterable {

    public ArrayList<WorkItemListItem> workItemArray;

    // Constructor
    public WorkItemListArrayItemAdapter(ArrayList<WorkItemListItem> list) {
        // Keeps the caller's list itself, not a copy, so swap also changes the caller's list.
        this.workItemArray = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate Layout
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        View itemView = inflater.inflate(R.layout.workitemtemplateitem_item, parent, false);

        // Return a new ViewHolder
        return new ViewHolder(itemView);
    }

    // Replaces the adapter's data and refreshes the list
    public void swap(ArrayList<WorkItemListItem> data) {
        // Clearing before copying means passing this adapter's own list leaves it empty.
        this.workItemArray.clear();
        this.workItemArray.addAll(data);
        notifyDataSetChanged();
    }


    // Implement View Holder Pattern
    @Override
    public void onBindViewHolder(WorkItemListArrayItemAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        WorkItemListItem workItemListItem = workItemArray.get(position);

        // Set Item views based on your views and data model
        String subjectWorkItem = "";
        // The subject falls back to Name when WorkItemName is null or empty.
        if (TextUtils.isEmpty(workItemListItem.WorkItemName)) {
            subjectWorkItem = workItemListItem.Name;
        }
        else {
            subjectWorkItem = workItemListItem.WorkItemName;
        }

        // The description is always set, to empty when missing, so a reused holder never keeps the
        // previous row's text.
        String descriptionWorkItem = "";
        if (!TextUtils.isEmpty(workItemListItem.WorkItemDescription)) {
            descriptionWorkItem = workItemListItem.WorkItemDescription;
        }

        TextView tvSubject = holder.tvSubject;
        tvSubject.setText(subjectWorkItem);
        TextView tvDescription = holder.tvDescription;
        tvDescription.setText(descriptionWorkItem);

        // Hide Disclosure Icon for Items with no Children
        if (workItemListItem.getChildren().isEmpty()) {
            holder.ivDisclosure.setVisibility(View.INVISIBLE);
        }
        else {
            // Both branches set visibility because holders are reused across rows.
            holder.ivDisclosure.setVisibility(View.VISIBLE);
        }

        // Handle Parent Work Item Sequenced Enforced
        boolean enforceSequence = OpenItemData.getInstance().parentWorkItemEnforceSequence();

        // if this child is a "child" (aka not parent item) and "enforce sequence" is turned ON
        if (WorkItemWizardHelper.isChildWorkItem(workItemListItem) && enforceSequence) {

            // Use the disabled background if this child should be disabled
            Context context = holder.relBackground.getContext();
            // Every bind sets a background, grey or the disabled grey variant, so no reused holder
            // keeps an earlier row's state.
            int background = R.drawable.border_bottom_grey;
            if (WorkItemWizardHelper.shouldDisable(workItemListItem)) {
                background = R.drawable.border_bottom_grey_disabled;
            }
            // Context.getDrawable(int) exists only from API 21; older versions go through
            // Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.relBackground.setBackground(context.getDrawable(background));
            }
            else {
                holder.relBackground.setBackgroundDrawable(context.getResources().getDrawable(background));
            }

            // Handle Tick on Selected Child Item
            boolean isComplete = WorkItemWizardHelper.isChildComplete(workItemListItem);

            // Show Tick, enabled only while the child is not complete
            holder.tvTick.setVisibility(View.VISIBLE);
            // A completed child still shows its tick, but disabled.
            holder.tvTick.setEnabled(!isComplete);
        }
        else {
            // Hide the Tick
            holder.tvTick.setVisibility(View.GONE);

            // Use the default underline background
            Context context = holder.relBackground.getContext();
            // For parent items, or when sequence is off, hide the tick and reset to the underline
            // to undo child styling on a reused holder.
            int background = R.drawable.border_underline;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.relBackground.setBackground(context.getDrawable(background));
            }
            else {
                holder.relBackground.setBackgroundDrawable(context.getResources().getDrawable(background));
            }
        }

        // Handle Loading of Images if necessary
        UIHelper.loadImage(holder.ivIcon, workItemListItem);
    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        return workItemArray.size();
    }

    // View Holder Class Stores a Reference to Each View
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivDisclosure;
        public RelativeLayout relBackground;
        public TextView tvSubject;
        public TextView tvDescription;
        public TextView tvTick;
        public ImageView ivIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            // These ids must exist in the inflated layout; each lookup runs once per holder, not
            // per bind.
            relBackground = itemView.findViewById(R.id.rel_background);
            tvSubject = itemView.findViewById(R.id.tv_subject);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            ivDisclosure = itemView.findViewById(R.id.iv_disclosure);
            tvTick = itemView.findViewById(R.id.tv_value_tick);
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
