/*
 * Looks up one inbox message through InboxModule.find, using the GUID from the launching intent,
 * and fills the title and body views from its Title and Message fields.
 */
package com.galvanix.accesscontrol.modules.inbox.view.message;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.inbox.InboxModule;

import org.json.JSONObject;

/**
 * Shows the inbox message named by MESSAGE_GUID_EXTRA.
 */
public class InboxMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_message_activity);
        JSONObject message = InboxModule.find(this, getIntent().getStringExtra("MESSAGE_GUID_EXTRA"));
        TextView title = findViewById(R.id.tvMessageTitle);
        TextView body = findViewById(R.id.tvMessageBody);
        // A missing message leaves the body as the layout defines it; only the title gets the
        // not-found text.
        if (message == null) {
            title.setText(R.string.inbox_message_not_found);
        } else {
            // optString gives an empty string for an absent key, so a partial message still shows.
            title.setText(message.optString("Title"));
            body.setText(message.optString("Message"));
        }
    }
}
