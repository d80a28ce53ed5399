/*
 * A Realm case record whose public fields are filled from a server JSON object. Its nested
 * PlannedEventPersons are built one JSON object at a time through PlannedEventPersonContract.
 * Missing strings become "", missing dates become null, and Permanent defaults to false.
 */
package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A case: a PIN issued for a visit or a planned event, with the persons expected at it. Active
 * PINs are kept locally (RealmHelper.loadActivePINS) so a scanned PIN can be checked.
 */
public class CaseContract extends RealmObject {

    /**
     * CaseGuid is the primary key. RealmHelper.loadActivePINS replaces all stored cases with the
     * copies it builds from the server list.
     */
    @PrimaryKey
    public String CaseGuid;
    public String PIN;
    public String Symptom;
    public String CustomerID;
    public String Comments;
    public Date StartDate;
    public Date EndDate;
    public boolean Permanent;
    public List<PlannedEventPersonContract> PlannedEventPersons;

    public CaseContract() {
    }

    public CaseContract(JSONObject json) {
        // Missing text keys give "" here, not null as in AssetContract.
        CaseGuid = json.optString("CaseGuid", "");
        PIN = json.optString("PIN", "");
        Symptom = json.optString("Symptom", "");
        CustomerID = json.optString("CustomerID", "");
        Comments = json.optString("Comments", "");
        // StartDate is read from the JSON key "Date", not "StartDate".
        StartDate = RealmHelper.parseDate(json.optString("Date", ""));
        EndDate = RealmHelper.parseDate(json.optString("EndDate", ""));
        Permanent = json.optBoolean("Permanent", false);
        // PlannedEventPersons stays null when "PlannedEventPersons" is missing or not an array.
        // Entries that aren't objects are skipped.
        JSONArray persons = json.optJSONArray("PlannedEventPersons");
        if (persons != null) {
            PlannedEventPersons = new ArrayList<>();
            for (int i = 0; i < persons.length(); i++) {
                JSONObject person = persons.optJSONObject(i);
                if (person != null)
                    PlannedEventPersons.add(new PlannedEventPersonContract(person));
            }
        }
    }
}
