package com.galvanix.accesscontrol.modules.support.repository;

import com.galvanix.accesscontrol.modules.support.TicketState;

/**
 * Maps ticket state names and ids to TicketState. The id of a state is its position in the enum,
 * the same number the server sends as a ticket's StateId.
 */
public class TicketRepository {

    /**
     * Names are matched ignoring case and spaces, so "Awaiting Confirmation" finds
     * AwaitingConfirmation. An unknown name gives Logged.
     */
    public static TicketState getStateType(String state) {
        if (state != null) {
            String name = state.replace(" ", "");
            for (TicketState ticketState : TicketState.values()) {
                if (ticketState.name().equalsIgnoreCase(name)) {
                    return ticketState;
                }
            }
        }
        return TicketState.Logged;
    }

    /**
     * An id outside the enum gives Logged.
     */
    public static TicketState getStateType(int stateId) {
        if (stateId >= 0 && stateId < TicketState.values().length) {
            return TicketState.values()[stateId];
        }
        return TicketState.Logged;
    }
}
