package com.galvanix.accesscontrol.modules.support.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket's details as the server sends them: its reply history, the states it can be moved to
 * and, when the server has one, the link to the ticket's file. A list is null when the answer
 * leaves it out.
 */
public class SupportTicketDetails {

    public static class History {
        public String ContactName;
        public String Reply;
        public String State;
        public String CreationDate;

        History(JSONObject json) {
            ContactName = json.optString("ContactName", "");
            Reply = json.optString("Reply", "");
            State = json.optString("State", "");
            CreationDate = json.optString("CreationDate", "");
        }
    }

    public static class State {
        public int StateId;
        public String Name;

        State(JSONObject json) {
            StateId = json.optInt("StateId");
            Name = json.optString("State", "");
        }
    }

    public List<History> SupportTicketHistory;
    public List<State> SupportTicketStates;
    public String FileURL;

    public SupportTicketDetails(JSONObject json) {
        JSONArray history = json.optJSONArray("SupportTicketHistory");
        if (history != null) {
            SupportTicketHistory = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                if (history.optJSONObject(i) != null) {
                    SupportTicketHistory.add(new History(history.optJSONObject(i)));
                }
            }
        }

        JSONArray states = json.optJSONArray("SupportTicketStates");
        if (states != null) {
            SupportTicketStates = new ArrayList<>();
            for (int i = 0; i < states.length(); i++) {
                if (states.optJSONObject(i) != null) {
                    SupportTicketStates.add(new State(states.optJSONObject(i)));
                }
            }
        }

        FileURL = json.isNull("FileURL") ? null : json.optString("FileURL");
    }

    /**
     * The names of the states the ticket can be moved to, in the server's order.
     */
    public List<String> getStates() {
        List<String> states = new ArrayList<>();
        if (SupportTicketStates != null) {
            for (State state : SupportTicketStates) {
                states.add(state.Name);
            }
        }
        return states;
    }

    /**
     * The id of the state with the given name, as text, or null for a name the server did not
     * send.
     */
    public String getState(String name) {
        if (SupportTicketStates != null && name != null) {
            for (State state : SupportTicketStates) {
                if (name.equalsIgnoreCase(state.Name)) {
                    return String.valueOf(state.StateId);
                }
            }
        }
        return null;
    }
}
