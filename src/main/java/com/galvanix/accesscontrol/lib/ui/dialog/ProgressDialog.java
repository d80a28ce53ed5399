/*
 * Shows a blocking progress dialog whose views are built in code in onCreate: a title line above a
 * row holding a spinner and the message. setTitle and setMessage store their text and call bind.
 * bind does nothing until onCreate has made the views, and then copies the stored text in, so text
 * set before show still appears.
 */
package com.galvanix.accesscontrol.lib.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A non-cancellable spinner with a title and a message, shown while a request runs.
 */
public class ProgressDialog extends AppCompatDialog {

    private String mTitle;
    private String mMessage;
    private TextView mTitleView;
    private TextView mMessageView;

    public ProgressDialog(Context context) {
        super(context);
        // Back presses and taps outside the dialog do not close it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp turned into pixels: at density 2.0 this is 32 px.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        mTitleView = new TextView(getContext());
        mTitleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        root.addView(mTitleView);
        LinearLayout row = new LinearLayout(getContext());
        row.addView(new ProgressBar(getContext()));
        mMessageView = new TextView(getContext());
        mMessageView.setPadding(padding, 0, 0, 0);
        row.addView(mMessageView);
        root.addView(row);
        setContentView(root);
        bind();
    }

    public void setTitle(String title) {
        mTitle = title;
        bind();
    }

    public void setMessage(String message) {
        mMessage = message;
        bind();
    }

    private void bind() {
        if (mTitleView == null) return;
        mTitleView.setText(mTitle);
        // A null or empty title hides the title line, so the spinner row sits at the top.
        mTitleView.setVisibility(mTitle == null || mTitle.isEmpty() ? View.GONE : View.VISIBLE);
        mMessageView.setText(mMessage);
    }
}
