package com.galvanix.openitemsdk.workitemlist;

/**
 * Rules for child work items that are done in sequence.
 */
public class WorkItemWizardHelper {

    public static boolean isChildWorkItem(WorkItemListItem item) {
        return item != null && item.parent != null;
    }

    public static boolean isChildComplete(WorkItemListItem item) {
        return item != null && item.completed;
    }

    /**
     * A child is disabled while a sibling before it in the sequence is not complete.
     */
    public static boolean shouldDisable(WorkItemListItem item) {
        if (!isChildWorkItem(item))
            return false;
        for (WorkItemListItem sibling : item.parent.getChildren()) {
            if (sibling == item)
                return false;
            if (!sibling.completed)
                return true;
        }
        return false;
    }
}
