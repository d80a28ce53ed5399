package com.galvanix.accesscontrol.utils;

/**
 * A tab fragment that handles the back press itself returns true.
 */
public interface OnBackPressedHandler {
    boolean onBackPressed();
}
