/*
 * Dialog built through its Builder, which collects a title, a message, an icon resource, up to two
 * buttons and an optional drop-down adapter. create hands over the builder itself, and onCreate
 * reads it when the dialog is first shown, so builder changes made before then still take effect.
 * The icon, drop-down and buttons are made visible only when their builder value is set. A button
 * with a listener leaves closing to that listener, which receives the dialog; a button without one
 * simply dismisses it.
 */
package com.galvanix.openitemsdk.controls;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvanix.openitemsdk.R;

/**
 * A dialog with an optional picture, a title, a message, an optional drop-down list and up to
 * two action buttons. A button's action decides whether the dialog closes.
 */
public class OpenItemActionDialog extends Dialog {

    private final Builder mBuilder;

    private OpenItemActionDialog(Builder builder) {
        super(builder.mActivity);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.openitem_action_dialog);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Done after setContentView so the dialog spans the screen width and takes its height
            // from its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageView icon = findViewById(R.id.action_dialog_icon);
        // 0 means no icon, since no resource id is 0, so the unset int field works as the marker.
        if (mBuilder.mDrawable != 0) {
            icon.setImageResource(mBuilder.mDrawable);
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.action_dialog_title)).setText(mBuilder.mTitle);
        ((TextView) findViewById(R.id.action_dialog_message)).setText(mBuilder.mMessage);

        AutoCompleteTextView dropdown = findViewById(R.id.action_dialog_dropdown);
        if (mBuilder.mAdapter != null) {
            dropdown.setVisibility(View.VISIBLE);
            dropdown.setAdapter(mBuilder.mAdapter);
            // Tapping the field opens the whole list without typing first.
            dropdown.setOnClickListener(v -> dropdown.showDropDown());
            dropdown.setOnItemClickListener(mBuilder.mItemClickListener);
        }

        bindButton(findViewById(R.id.action_dialog_primary), mBuilder.mPrimaryAction);
        bindButton(findViewById(R.id.action_dialog_secondary), mBuilder.mSecondaryAction);
    }

    private void bindButton(Button button, OpenItemActionButton action) {
        if (action == null)
            return;
        button.setVisibility(View.VISIBLE);
        button.setText(action.getText());
        button.setOnClickListener(v -> {
            // The listener is read at click time and must call dismiss itself if the dialog should
            // close.
            if (action.getListener() != null)
                action.getListener().onClick(this, v);
            else
                dismiss();
        });
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle = "";
        private String mMessage = "";
        /**
         * Stays 0 until setDrawable is called, which means no icon.
         */
        private int mDrawable;
        private OpenItemActionButton mPrimaryAction;
        private OpenItemActionButton mSecondaryAction;
        /**
         * A non-null adapter is what turns the drop-down on.
         */
        private ArrayAdapter<String> mAdapter;
        private AdapterView.OnItemClickListener mItemClickListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setDrawable(int drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder setPrimaryAction(OpenItemActionButton action) {
            mPrimaryAction = action;
            return this;
        }

        public Builder setSecondaryAction(OpenItemActionButton action) {
            mSecondaryAction = action;
            return this;
        }

        public Builder setAutoCompleteTextViewAdapterAndListener(ArrayAdapter<String> adapter, AdapterView.OnItemClickListener listener) {
            mAdapter = adapter;
            mItemClickListener = listener;
            return this;
        }

        public OpenItemActionDialog create() {
            return new OpenItemActionDialog(this);
        }
    }
}
