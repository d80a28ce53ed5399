package com.galvanix.openitemsdk.helpers;

/**
 * A fragment that decides what the back button does.
 */
public interface onBackPressedListener {

    enum enumOnBackPressedResult {
        ExecuteBackWithPrompt,
        ExecuteBackWithoutPrompt,
        DoNotExecuteBack
    }

    enumOnBackPressedResult onBackPressedEvent();
}
