/*
 * Pairs a label with a click listener, both held as given; SnackbarHelper reads them to set a
 * snackbar's action.
 */
package com.wyobi.openitemcore.lib.utils.actions;

import android.view.View;

/**
 * A labelled action, e.g. the button of a snackbar.
 */
public class Action {

    private final String mLabel;
    private final View.OnClickListener mListener;

    public Action(String label, View.OnClickListener listener) {
        mLabel = label;
        mListener = listener;
    }

    public String getLabel() {
        return mLabel;
    }

    public View.OnClickListener getListener() {
        return mListener;
    }
}
