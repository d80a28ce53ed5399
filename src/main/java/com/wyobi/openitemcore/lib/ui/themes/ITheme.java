package com.wyobi.openitemcore.lib.ui.themes;

/**
 * The colours a client's theme gives the app.
 */
public interface ITheme {

    /** The colour of a tab's icon while the tab is not selected. */
    int getTabDeselectedTint();
}
