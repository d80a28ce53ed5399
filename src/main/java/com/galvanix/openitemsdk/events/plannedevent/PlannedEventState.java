/*
 * Summarises attendance for one case contract's planned-event persons. A person with a
 * DateTimeAttended value counts as attending and one without counts as pending, so the two counts
 * add up to the list size. A null contract or a null person list gives zero counts and an empty
 * identifier list.
 */
package com.galvanix.openitemsdk.events.plannedevent;

import com.galvanix.openitemsdk.helpers.communication.CaseContract;
import com.galvanix.openitemsdk.helpers.communication.PlannedEventPersonContract;

import java.util.ArrayList;
import java.util.List;

public class PlannedEventState implements WybPlannedEventState {

    private CaseContract caseContract;
    private int attending;
    private int pending;

    /**
     * Both counts are taken here only, so later changes to the contract's person list show up in
     * getPersonsIdentifierList but not in getNoAttending or getNoPending.
     */
    public PlannedEventState(CaseContract caseContract) {
        this.caseContract = caseContract;
        attending = calcNoAttending();
        pending = calcNoPending();
    }

    private int calcNoAttending(){
        int no = 0;
        if(caseContract != null)
        {
            if (caseContract.PlannedEventPersons != null) {
                for (PlannedEventPersonContract p : caseContract.PlannedEventPersons) {
                    if(p.DateTimeAttended != null)
                        no++;
                }
            }
        }
        return no;
    }

    private int calcNoPending(){
        int no = 0;
        if(caseContract != null)
        {
            if (caseContract.PlannedEventPersons != null) {
                for (PlannedEventPersonContract p : caseContract.PlannedEventPersons) {
                    if (p.DateTimeAttended == null)
                        no++;
                }
            }
        }
        return no;
    }

    @Override
    public int getNoAttending() {
        return attending;
    }

    @Override
    public int getNoPending() {
        return pending;
    }

    /**
     * Builds a new list on each call, in the contract's person order with one entry per person,
     * keeping duplicate or null identifiers as they are stored.
     */
    public List<String> getPersonsIdentifierList(){
        List<String> identifierList = new ArrayList<>();
        if(caseContract != null)
        {
            if (caseContract.PlannedEventPersons != null) {
                for (PlannedEventPersonContract p : caseContract.PlannedEventPersons) {
                    identifierList.add(p.PersonIdentifier);
                }
            }
        }
        return identifierList;
    }
}
