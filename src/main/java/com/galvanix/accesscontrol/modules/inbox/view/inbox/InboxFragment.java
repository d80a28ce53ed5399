/*
 * Shows the stored inbox messages in a ListView as title-and-text rows, and a tap opens
 * InboxMessageActivity with that message's GUID. The list is read again on every onResume, so
 * messages saved while the tab was away show on return.
 */
package com.galvanix.accesscontrol.modules.inbox.view.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.modules.inbox.InboxModule;
import com.galvanix.accesscontrol.modules.inbox.view.message.InboxMessageActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox tab: the messages received, newest first; a tap opens one.
 */
public class InboxFragment extends Fragment {

    private ListView mList;
    private List<JSONObject> mMessages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), InboxMessageActivity.class);
            // Positions match because mMessages and the adapter rows are replaced together in
            // onResume. The extra key is the one InboxModule.notify checks.
            intent.putExtra("MESSAGE_GUID_EXTRA", mMessages.get(position).optString("GUID"));
            startActivity(intent);
        });
        return mList;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMessages = InboxModule.getMessages(requireContext());
        List<String> rows = new ArrayList<>();
        for (JSONObject message : mMessages)
            rows.add(message.optString("Title") + "\n" + message.optString("Message"));
        mList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
