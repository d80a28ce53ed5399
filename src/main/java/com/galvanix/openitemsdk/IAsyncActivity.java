package com.galvanix.openitemsdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.galvanix.openitemsdk.helpers.APIHelper;

import java.lang.ref.WeakReference;

/**
 * An activity that runs requests in the background and shows their progress.
 */
public interface IAsyncActivity {

    View getContentView();

    WeakReference<View> getWeakContentView();

    ProgressDialog getDialog();

    void setDialog(ProgressDialog dialog);

    Context getContext();

    void updateDialogWithMessage(String message);

    APIHelper getApi();
}
