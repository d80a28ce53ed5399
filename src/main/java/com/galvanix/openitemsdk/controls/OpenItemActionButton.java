package com.galvanix.openitemsdk.controls;

import android.view.View;

/**
 * A button of an OpenItemActionDialog: its text and what a tap does.
 */
public class OpenItemActionButton {

    public interface OnClickListener {
        void onClick(OpenItemActionDialog dialog, View view);
    }

    private final String mText;
    private final OnClickListener mListener;

    public OpenItemActionButton(String text, OnClickListener listener) {
        mText = text;
        mListener = listener;
    }

    public String getText() {
        return mText;
    }

    public OnClickListener getListener() {
        return mListener;
    }
}
