/*
 * Inflates a list of the share options from ShareManager, reading the recipient and message from
 * the fragment arguments once, at view creation. A tap goes to onShare, which shares through
 * ShareManager and then closes the sheet.
 */
package com.galvanix.accesscontrol.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.sharing.ShareManager;
import com.galvanix.accesscontrol.lib.sharing.ShareOptionsAdapter;
import com.galvanix.accesscontrol.lib.sharing.sharevia.IShareVia;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet listing the registered share channels. Tapping one shares EXTRA_RESULT with
 * EXTRA_RECIPIENT_NUMBER through it, tells the listener (if any) and closes the sheet.
 */
public class ShareViaBottomActionSheet extends BottomSheetDialogFragment {
    /**
     * Set from outside; called only after a share that returned no error.
     */
    private ShareOptionsAdapter.OnShareListener mOnShareListener;

    public void setOnShareListener(ShareOptionsAdapter.OnShareListener onShareListener) {
        mOnShareListener = onShareListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_via_bottom_action_sheet, container, false);

        // Missing arguments or keys give empty strings; the keys match those ShareViaApp reads.
        String recipient = getArguments() != null ? getArguments().getString("EXTRA_RECIPIENT_NUMBER", "") : "";
        String message = getArguments() != null ? getArguments().getString("EXTRA_RESULT", "") : "";

        ShareOptionsAdapter adapter = new ShareOptionsAdapter(ShareManager.getInstance().getOptions());
        // Recipient and message are captured here, so later argument changes do not reach existing
        // rows.
        adapter.setOnShareListener(option -> onShare(option, recipient, message));

        RecyclerView options = view.findViewById(R.id.rvShareOptions);
        options.setLayoutManager(new LinearLayoutManager(getContext()));
        options.setAdapter(adapter);

        return view;
    }

    private void onShare(IShareVia option, String recipient, String message) {
        // requireContext throws if the fragment is no longer attached.
        Throwable error = ShareManager.shareVia(requireContext(), option, recipient, message);

        if (error == null && mOnShareListener != null) {
            mOnShareListener.onShare(option);
        }

        // The sheet closes whether or not the share failed; a returned error is not reported
        // anywhere else.
        dismiss();
    }
}
