package com.galvanix.openitemsdk.helpers.communication;

/**
 * An item shown in a list or dropdown: its id, type, the text shown in the list and when picked,
 * its code and its description.
 */
public interface IDisplayItem {

    String _id();

    String _type();

    String _display();

    String _displaySelect();

    String _code();

    String _description();
}
