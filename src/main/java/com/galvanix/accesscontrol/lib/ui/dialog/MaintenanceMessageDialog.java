/*
 * Builds one AlertDialog in the constructor with the maintenance title, the given message and an
 * OK button that dismisses it. show only displays that prebuilt dialog, so it can be shown again.
 */
package com.galvanix.accesscontrol.lib.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.galvanix.accesscontrol.R;

/**
 * Tells the user that the service is under maintenance, with the server's message.
 */
public class MaintenanceMessageDialog {

    private final AlertDialog mDialog;

    public MaintenanceMessageDialog(Context context, String message) {
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.maintenance_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
