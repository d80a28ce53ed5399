/*
 * A RecyclerView adapter that shows one button per share option, labelled from the option's string
 * resource with its icon drawn at the start. Taps are reported through OnShareListener. The
 * adapter uses the list it is given without copying it. The listener is read when a row binds, so
 * it must be set before binding for the buttons to respond.
 */
package com.galvanix.accesscontrol.lib.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.sharing.sharevia.IShareVia;

import java.util.List;

public class ShareOptionsAdapter extends RecyclerView.Adapter<ShareOptionsAdapter.ViewHolder> {
    /**
     * Held as given, so the adapter reflects later changes to this list object. It does not
     * reflect the ShareManager registry, since getOptions returns a copy.
     */
    private List<IShareVia> mShareOptions;
    private OnShareListener mOnShareListener;

    public ShareOptionsAdapter(List<IShareVia> shareOptions) {
        mShareOptions = shareOptions;
    }

    public void setOnShareListener(OnShareListener onShareListener) {
        mOnShareListener = onShareListener;
    }

    @Override
    public ShareOptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        // The parent is passed with attachToRoot false, so the view gets the parent's layout
        // params while RecyclerView itself attaches it.
        View shareOptionView = inflater.inflate(R.layout.list_item_share_option, parent, false);

        ShareOptionsAdapter.ViewHolder viewHolder = new ShareOptionsAdapter.ViewHolder(shareOptionView);

        return  viewHolder;
    }

    @Override
    public void onBindViewHolder(ShareOptionsAdapter.ViewHolder holder, int position) {
        // Position ranges from 0 to getItemCount() - 1, which is the list size.
        IShareVia option = mShareOptions.get(position);

        holder.onBind(option);
    }

    @Override
    public int getItemCount() {
        return mShareOptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final Button mShare;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            mShare = itemView.findViewById(R.id.btnShareOption);
        }

        public void onBind(IShareVia option) {
            String label = "";

            try {
                // The label is resolved through MainActivity's instance resources. If that lookup
                // throws, the button shows an empty label.
                label = MainActivity.getInstance().getResources().getString(option.getLabel());
            } catch (Exception ignored) {
            }

            mShare.setText(label);
            // getIcon is used as a drawable resource ID for the start position; the zeros leave
            // top, end and bottom without a drawable.
            mShare.setCompoundDrawablesWithIntrinsicBounds(option.getIcon(), 0, 0, 0);

            // With no listener set, no click handler is assigned at this point.
            if (mOnShareListener != null) {
                mShare.setOnClickListener(view -> mOnShareListener.onShare(option));
            }
        }
    }

    /**
     * Receives the option whose button was tapped.
     */
    public interface OnShareListener {
        void onShare(IShareVia option);
    }
}
