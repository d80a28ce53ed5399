/*
 * All public methods go through one private show. It builds a Material Snackbar, applies a
 * background colour with white text when one is given, adds an optional action and shows the
 * snackbar. The overloads differ only in colour, default duration and whether the message is a
 * string or a resource, and a null view makes every call do nothing.
 */
package com.wyobi.openitemcore.lib.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.wyobi.openitemcore.lib.utils.actions.Action;

/**
 * Snackbars in three looks: plain, success (green), exception (red), and a notification with an
 * action. Nothing is shown without a view.
 */
public class SnackbarHelper {

    /**
     * Fixed colours for the three tinted looks; plain snackbars pass null and keep the default
     * look.
     */
    private static final int SUCCESS = Color.parseColor("#2E7D32");
    private static final int EXCEPTION = Color.parseColor("#C62828");
    private static final int NOTIFICATION = Color.parseColor("#1565C0");

    private static Snackbar show(View view, CharSequence message, int duration, Integer background) {
        return show(view, message, duration, background, null);
    }

    private static Snackbar show(View view, CharSequence message, int duration, Integer background, Action action) {
        if (view == null)
            return null;
        // A null message becomes empty text.
        Snackbar snackbar = Snackbar.make(view, message == null ? "" : message, duration);
        if (background != null) {
            // Text and action colours are forced to white only together with a custom background,
            // so they stay readable on it.
            snackbar.getView().setBackgroundColor(background);
            snackbar.setTextColor(Color.WHITE);
            snackbar.setActionTextColor(Color.WHITE);
        }
        if (action != null)
            snackbar.setAction(action.getLabel(), action.getListener());
        snackbar.show();
        return snackbar;
    }

    /**
     * Resolves the resource through the view's context; with no view, show skips anyway.
     */
    private static CharSequence text(View view, int resId) {
        return view == null ? null : view.getContext().getText(resId);
    }

    public static void showSnackbar(View view, String message, int duration) {
        show(view, message, duration, null);
    }

    public static void showSuccessSnackbar(View view, String message) {
        show(view, message, Snackbar.LENGTH_SHORT, SUCCESS);
    }

    public static void showSuccessSnackbar(View view, String message, int duration) {
        show(view, message, duration, SUCCESS);
    }

    public static void showSuccessSnackbar(View view, int resId, int duration) {
        show(view, text(view, resId), duration, SUCCESS);
    }

    /**
     * Exception snackbars default to LENGTH_LONG and success ones to LENGTH_SHORT.
     */
    public static void showExceptionSnackbar(View view, String message) {
        show(view, message, Snackbar.LENGTH_LONG, EXCEPTION);
    }

    public static void showExceptionSnackbar(View view, String message, int duration) {
        show(view, message, duration, EXCEPTION);
    }

    public static void showExceptionSnackbar(View view, int resId, int duration) {
        show(view, text(view, resId), duration, EXCEPTION);
    }

    /** The snackbar on the activity's view with this id. */
    public static void showExceptionSnackbar(Activity activity, int viewId, String message, int duration) {
        // Does nothing for a null activity, and show skips when no view has that id.
        if (activity != null)
            show(activity.findViewById(viewId), message, duration, EXCEPTION);
    }

    public static void showNotificationSnackbar(View view, String message, int duration, Action action) {
        show(view, message, duration, NOTIFICATION, action);
    }
}
