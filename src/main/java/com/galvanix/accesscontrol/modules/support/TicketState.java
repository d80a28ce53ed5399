/*
 * Lists the states a support ticket can take; each carries a string label equal to its constant
 * name.
 */
package com.galvanix.accesscontrol.modules.support;

public enum TicketState {
    Logged("Logged"), Investigating("Investigating"), Resolved("Resolved"), Reopened("Reopened"), Closed("Closed"), AwaitingConfirmation("AwaitingConfirmation"), Escalated("Escalated");

    private String mTicketState;

    TicketState(String ticketState){
        mTicketState = ticketState;
    }

    String getTicketState() {
        return mTicketState;
    }

    /**
     * The id is the declaration position, so reordering or inserting constants changes every later
     * id.
     */
    int getTicketId(){
        return ordinal();
    }
}
