package com.galvanix.openitemsdk.helpers;

import android.content.Context;
import android.widget.Toast;

import com.galvanix.openitemsdk.utils.Crashlytics;

public class ExceptionHelper {

    private static final String TAG = ExceptionHelper.class.getSimpleName();

    /**
     * Records the exception and tells the user what went wrong.
     */
    public static void handleException(Context context, Throwable exception) {
        if (exception == null)
            return;
        Logger.e(TAG, exception.getMessage(), exception);
        Crashlytics.getInstance().recordException(exception);
        if (context != null)
            Toast.makeText(context, "" + exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * The exception's message, or its type when it has none, with the causes' messages after it.
     */
    public static String extractExceptionMessage(Throwable exception) {
        if (exception == null)
            return "";
        StringBuilder message = new StringBuilder(exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName());
        Throwable cause = exception.getCause();
        while (cause != null && cause != exception) {
            if (cause.getMessage() != null && message.indexOf(cause.getMessage()) < 0)
                message.append(": ").append(cause.getMessage());
            exception = cause;
            cause = cause.getCause();
        }
        return message.toString();
    }
}
