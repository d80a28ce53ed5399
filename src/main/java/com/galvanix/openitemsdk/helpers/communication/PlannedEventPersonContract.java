package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONObject;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A person expected at a planned event. DateTimeAttended is null until the person attended.
 */
public class PlannedEventPersonContract extends RealmObject {

    public String PersonIdentifier;
    public String PersonName;
    public Date DateTimeAttended;

    public PlannedEventPersonContract() {
    }

    public PlannedEventPersonContract(JSONObject json) {
        PersonIdentifier = json.optString("PersonIdentifier", "");
        PersonName = json.optString("PersonName", "");
        DateTimeAttended = RealmHelper.parseDate(json.optString("DateTimeAttended", ""));
    }
}
