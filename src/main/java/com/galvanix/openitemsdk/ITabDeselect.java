/*
 * A single callback for something told that its tab was unselected.
 */
package com.galvanix.openitemsdk;

public interface ITabDeselect {

    void onTabUnSelected();
}
