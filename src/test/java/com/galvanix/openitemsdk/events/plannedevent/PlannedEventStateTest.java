/*
 * Checks that PlannedEventState counts the PlannedEventPersons of a CaseContract. An entry with
 * DateTimeAttended counts as attending and one without it as pending, so the three persons give 1
 * attending and 2 pending. Identifiers are listed in array order. A null contract gives zero of
 * each and an empty identifier list.
 */
package com.galvanix.openitemsdk.events.plannedevent;

import static org.junit.Assert.assertEquals;

import com.galvanix.openitemsdk.helpers.communication.CaseContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlannedEventStateTest {

    @Test
    public void countsWhoAttendedAndWhoIsPending() throws Exception {
        JSONArray persons = new JSONArray()
                .put(new JSONObject().put("PersonIdentifier", "8001015009087").put("DateTimeAttended", "2026-12-17T08:30:00"))
                .put(new JSONObject().put("PersonIdentifier", "9002026009088"))
                .put(new JSONObject().put("PersonIdentifier", "7503035009089"));
        PlannedEventState state = new PlannedEventState(new CaseContract(new JSONObject().put("PlannedEventPersons", persons)));

        assertEquals(1, state.getNoAttending());
        assertEquals(2, state.getNoPending());
        assertEquals(Arrays.asList("8001015009087", "9002026009088", "7503035009089"), state.getPersonsIdentifierList());

        PlannedEventState none = new PlannedEventState(null);
        assertEquals(0, none.getNoAttending() + none.getNoPending());
        assertEquals(Collections.emptyList(), none.getPersonsIdentifierList());
    }
}
