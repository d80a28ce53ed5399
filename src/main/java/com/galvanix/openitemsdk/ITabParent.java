/*
 * Lets a tab container say whether the tab with a given title is selected.
 */
package com.galvanix.openitemsdk;

public interface ITabParent {

    boolean isTabSelected(String title);
}
