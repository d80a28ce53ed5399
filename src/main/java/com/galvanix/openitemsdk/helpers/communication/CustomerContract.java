package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A residence (customer) of the member. The JSON form is an item of the contact's
 * "LinkedToCustomers": {"CustomerID", "CustomerName", "MaxNumberOfPeople", "MaxNumberOfMinors"}.
 */
public class CustomerContract extends RealmObject {

    @PrimaryKey
    private String CustomerID;
    private String CustomerName;
    private int MaxNumberOfPeople;
    private int MaxNumberOfMinors;

    public CustomerContract() {
    }

    public CustomerContract(JSONObject json) {
        CustomerID = json.optString("CustomerID", "");
        CustomerName = json.optString("CustomerName", "");
        MaxNumberOfPeople = json.optInt("MaxNumberOfPeople", 0);
        MaxNumberOfMinors = json.optInt("MaxNumberOfMinors", 0);
    }

    public String realmGet$CustomerID() {
        return CustomerID;
    }

    public void realmSet$CustomerID(String value) {
        CustomerID = value;
    }

    public String realmGet$CustomerName() {
        return CustomerName;
    }

    public void realmSet$CustomerName(String value) {
        CustomerName = value;
    }

    public int realmGet$MaxNumberOfPeople() {
        return MaxNumberOfPeople;
    }

    public void realmSet$MaxNumberOfPeople(int value) {
        MaxNumberOfPeople = value;
    }

    public int realmGet$MaxNumberOfMinors() {
        return MaxNumberOfMinors;
    }

    public void realmSet$MaxNumberOfMinors(int value) {
        MaxNumberOfMinors = value;
    }

    /**
     * The residence's name as shown in the residence dropdowns; its id when it has no name.
     */
    @Override
    public String toString() {
        return CustomerName == null || CustomerName.trim().isEmpty() ? "" + CustomerID : CustomerName;
    }
}
