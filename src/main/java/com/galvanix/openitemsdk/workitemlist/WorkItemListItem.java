package com.galvanix.openitemsdk.workitemlist;

import org.json.JSONObject;

/**
 * A work item template item, as the server sends it.
 */
public class WorkItemListItem {
    private final JSONObject mData;

    public WorkItemListItem(JSONObject data) {
        mData = data == null ? new JSONObject() : data;
    }

    /**
     * Volume (0-100) of the sounds played while doing this item; 90 unless the item sets one.
     */
    public int playSoundVolume() {
        return mData.optInt("PlaySoundVolume", 90);
    }
}
