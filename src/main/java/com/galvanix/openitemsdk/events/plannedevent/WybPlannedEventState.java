/*
 * Read-only view of the attended and pending person counts for a planned event.
 */
package com.galvanix.openitemsdk.events.plannedevent;

public interface WybPlannedEventState {
    int getNoAttending();
    int getNoPending();
}
