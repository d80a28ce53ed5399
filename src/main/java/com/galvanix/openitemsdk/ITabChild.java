/*
 * Callbacks a tab's content receives when its tab gains or loses selection.
 */
package com.galvanix.openitemsdk;

public interface ITabChild {

    void onTabSelected();

    void onTabDeselected();
}
