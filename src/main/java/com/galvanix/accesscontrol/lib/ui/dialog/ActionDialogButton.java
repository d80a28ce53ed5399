/*
 * Pairs a label with an optional click listener. The package-private onClick is how a click
 * reaches that listener: it passes the dialog, cast to the listener's dialog type, together with
 * the clicked view.
 */
package com.galvanix.accesscontrol.lib.ui.dialog;

import android.view.View;

/**
 * A labelled button of an ActionDialog; its listener gets the dialog, to dismiss it.
 */
public class ActionDialogButton<T extends ActionDialog> {

    public interface OnClickListener<T extends ActionDialog> {
        void onClick(T dialog, View view);
    }

    private final String mLabel;
    private final OnClickListener<T> mListener;

    public ActionDialogButton(String label, OnClickListener<T> listener) {
        mLabel = label;
        mListener = listener;
    }

    public String getLabel() {
        return mLabel;
    }

    @SuppressWarnings("unchecked")
    void onClick(ActionDialog dialog, View view) {
        // A null listener leaves the button doing nothing when clicked.
        if (mListener != null)
            mListener.onClick((T) dialog, view);
    }
}
