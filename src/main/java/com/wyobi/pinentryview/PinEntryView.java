/*
 * An EditText whose three constructors cover creation in code, XML inflation and styled inflation;
 * it adds only clearText, which empties the field.
 */
package com.wyobi.pinentryview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for a PIN or one-time code.
 */
public class PinEntryView extends AppCompatEditText {

    public PinEntryView(Context context) {
        super(context);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearText() {
        setText("");
    }
}
