/*
 * Shows a live Realm collection of support tickets in a RecyclerView. onCreateViewHolder inflates
 * a support_ticket row and binds its views into a ViewHolder, and onBindViewHolder passes each
 * non-null ticket to ViewHolder.Bind. Bind fills the row only when the app is registered. It loads
 * an icon with Glide, either the ticket's photo from the API image handler or a per-query-type
 * image from a fixed remote folder. It also formats the creation date, colors the state badge from
 * the ticket's hex color, and shows the contact name to supervisors when the ticket belongs to
 * someone else.
 */
package com.galvanix.accesscontrol.modules.support.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.SupportTicket;
import com.galvanix.openitemsdk.utils.Crashlytics;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class SupportTicketAdapter extends RealmRecyclerViewAdapter<SupportTicket, SupportTicketAdapter.ViewHolder>
{
    public SupportTicketAdapter(@Nullable OrderedRealmCollection<SupportTicket> data) {
        // Passing true turns on auto-update, so the adapter listens to the Realm collection and
        // refreshes rows itself when the data changes.
        super(data, true);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding is skipped when getItem yields null, which RealmRecyclerViewAdapter returns when
        // the collection is missing or no longer valid.
        SupportTicket item = getItem(position);

        if(item != null) {
            holder.Bind(item);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout parameters, but attachToRoot is false because
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_ticket,
                parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.support_ticket)
        ConstraintLayout lSupportTicket;

        @BindView(R.id.tvState)
        TextView tvState;

        @BindView(R.id.tvDetails)
        TextView tvDetails;

        @BindView(R.id.tvCreationDate)
        TextView tvCreationDate;

        @BindView(R.id.tvSummary)
        TextView tvSummary;

        @BindView(R.id.ivIcon)
        CircleImageView ivIcon;

        @BindView(R.id.tvContactName)
        TextView tvContactName;

        @BindView(R.id.lPersonIdentifier)
        LinearLayout lPersonIdentifier;

        ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from the inflated row, so every field is set before Bind
            // runs.
            ButterKnife.bind(this, itemView);
        }

        public Context getContext() {
            return this.tvSummary.getContext();
        }

        /**
         * Builds an image file name by removing spaces and adding .png, for example "Door Access"
         * becomes "DoorAccess.png".
         */
        private String getThumbnail(String queryType) {
            queryType = queryType.replace(" ", "");

            return queryType + ".png";
        }

        public void Bind(SupportTicket supportTicket)
        {
            // When the app is not registered, none of the row's views are changed.
            if(AppData.getInstance().getIsRegistered()) {
                this.tvDetails.setText(" - " + supportTicket.getDescription());
                // For example, GUID "A12" with query type "Hardware" shows as "#A12 - Hardware".
                this.tvSummary.setText(String.format("#%s - %s", supportTicket.getTicketGUID(), supportTicket.getQueryType()));

                // The photo GUID is rejected both when it is null and when it is the literal text
                // "null".
                if (supportTicket.getPhotoGUID() != null && !supportTicket.getPhotoGUID().equals("null")) {
                    // Points the image handler at the ticket photo through the DrawImageType and
                    // PhotoGuid query parameters; the drawable placeholder shows until loading
                    // finishes.
                    String thumbnail = String.format("%s?DrawImageType=Photo&PhotoGuid=%s", APIHelper.getBaseUrlWithPathString("/Data/Image.ashx"), supportTicket.getPhotoGUID());

                    Glide
                            .with(getContext())
                            .load(thumbnail)
                            .placeholder(R.drawable.supporttickets)
                            .into(ivIcon);
                } else {
                    // Without a photo, the icon comes from a remote image named after the query
                    // type.
                    String thumbnail = "https://cdn.vendor.example/content/Images/supporttickettypes/" + getThumbnail(supportTicket.getQueryType());

                    Glide
                            .with(getContext())
                            .load(thumbnail)
                            .placeholder(R.drawable.supporttickets)
                            .into(ivIcon);
                }

                this.tvCreationDate.setText(DateHelper.getISODateOnlyFormatted(supportTicket.getCreationDate()));

                // An empty or null state hides the badge entirely instead of showing a blank pill.
                if (!StringHelper.isNullOrEmpty(supportTicket.getState())) {
                    this.tvState.setText(supportTicket.getState());
                    this.tvState.setVisibility(View.VISIBLE);
                } else {
                    this.tvState.setVisibility(View.GONE);
                }

                // The state color is stored as hex without '#', so "FF8800" becomes "#FF8800". A
                // bad value makes parseColor throw, and a background that is not a
                // GradientDrawable fails the cast. Either failure is logged, and the badge then
                // skips the white text color.
                try {
                    GradientDrawable gradientDrawable = (GradientDrawable) this.tvState.getBackground();
                    gradientDrawable.setStroke(2, Color.parseColor("#" + supportTicket.getStateColor()));
                    gradientDrawable.setColor(Color.parseColor("#" + supportTicket.getStateColor()));
                    this.tvState.setTextColor(this.tvState.getResources().getColor(R.color.white));
                } catch (Exception ex) {
                    Crashlytics.getInstance().log("Failed to Set the Support Tickets Color.");
                    Crashlytics.getInstance().recordException(ex);
                }

                // The contact row appears only for supervisors, only when a contact name exists,
                // and only when StringHelper's loose comparison finds it differs from the member's
                // own name; otherwise it is hidden so recycled rows don't keep it.
                if(AppData.getInstance().getIsSupervisor() && !StringHelper.isNullOrEmpty(supportTicket.getContactName()) && !StringHelper.isEqualsIgnoreCaseAndWhiteSpaceAndEncoding(supportTicket.getContactName(), AppData.getInstance().getMemberName())) {
                    this.lPersonIdentifier.setVisibility(View.VISIBLE);
                    this.tvContactName.setText(supportTicket.getContactName());
                }else{
                    this.lPersonIdentifier.setVisibility(View.GONE);
                }
            }
        }
    }
}
