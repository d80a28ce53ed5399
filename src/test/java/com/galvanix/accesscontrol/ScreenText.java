package com.galvanix.accesscontrol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** For tests: whether a view, or any view under it, shows a text. */
public final class ScreenText {

    private ScreenText() {
    }

    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
