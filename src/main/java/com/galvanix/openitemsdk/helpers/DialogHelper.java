package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogHelper {

    /**
     * A button of an alert dialog: which slot it takes (DialogInterface.BUTTON_POSITIVE, ...; 0
     * takes the next free slot), its text and what a tap does.
     */
    public static class DialogButton {
        public final int which;
        public final String text;
        public final DialogInterface.OnClickListener listener;

        public DialogButton(String text, DialogInterface.OnClickListener listener) {
            this(0, text, listener);
        }

        public DialogButton(int which, String text, DialogInterface.OnClickListener listener) {
            this.which = which;
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * An item of a list dialog: the text shown and the value it stands for.
     */
    public interface ListDialogItem {
        String getTitle();

        String getItem();
    }

    public static AlertDialog showAlertDialog(Context context, String message) {
        return showAlertDialog(context, "", message, (DialogInterface.OnClickListener) null);
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message) {
        return showAlertDialog(context, title, message, (DialogInterface.OnClickListener) null);
    }

    /**
     * An alert with one OK button that runs the listener (if any) and closes the dialog.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        return showAlertDialog(context, title, message, new DialogButton(DialogInterface.BUTTON_POSITIVE, context == null ? "OK" : context.getString(android.R.string.ok), okListener));
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, DialogButton... buttons) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        int[] slots = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        int next = 0;
        if (buttons != null) {
            for (DialogButton button : buttons) {
                if (button == null)
                    continue;
                int which = button.which != 0 ? button.which : slots[Math.min(next, slots.length - 1)];
                next++;
                DialogInterface.OnClickListener listener = button.listener != null ? button.listener : (dialog, w) -> dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE)
                    builder.setPositiveButton(button.text, listener);
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                    builder.setNegativeButton(button.text, listener);
                else
                    builder.setNeutralButton(button.text, listener);
            }
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static void showShortToast(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
