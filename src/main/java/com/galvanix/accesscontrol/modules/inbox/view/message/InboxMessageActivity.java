package com.galvanix.accesscontrol.modules.inbox.view.message;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder until the inbox module fills it: shows the GUID of the message it was opened for.
 */
public class InboxMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra("MESSAGE_GUID_EXTRA"));
        setContentView(textView);
    }
}
