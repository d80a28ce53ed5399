/*
 * Builds an item tree from a template JSON object. Named fields are read once with defaults, and
 * the nested template items become child objects that link back to this one and are ordered by
 * Sequence.
 */
package com.galvanix.openitemsdk.workitemlist;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A work item template item, as the server sends it, with its child items in sequence.
 */
public class WorkItemListItem {
    private final JSONObject mData;

    public String Name;
    public String WorkItemName;
    public String WorkItemDescription;
    public int Sequence;
    public WorkItemListItem parent;
    public boolean completed;
    private final List<WorkItemListItem> mChildren = new ArrayList<>();

    public WorkItemListItem(JSONObject data) {
        // A null object is treated as empty, so every field takes its default.
        mData = data == null ? new JSONObject() : data;
        Name = mData.optString("Name", "");
        WorkItemName = mData.optString("WorkItemName", "");
        WorkItemDescription = mData.optString("WorkItemDescription", "");
        Sequence = mData.optInt("Sequence", 0);
        JSONArray children = mData.optJSONArray("WorkItemTemplateItems");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                // Array entries that are not objects come back null from optJSONObject and become
                // empty items.
                WorkItemListItem child = new WorkItemListItem(children.optJSONObject(i));
                child.parent = this;
                mChildren.add(child);
            }
            // The sort is stable, so children with equal Sequence keep the server's order.
            Collections.sort(mChildren, (a, b) -> Integer.compare(a.Sequence, b.Sequence));
        }
    }

    /**
     * Returns the live list, not a copy; callers that hand it to an adapter copy it first.
     */
    public List<WorkItemListItem> getChildren() {
        return mChildren;
    }

    public String getIconUrl() {
        return mData.optString("IconUrl", "");
    }

    /**
     * Volume (0-100) of the sounds played while doing this item; 90 unless the item sets one.
     */
    public int playSoundVolume() {
        return mData.optInt("PlaySoundVolume", 90);
    }
}
