/*
 * A Realm lookup item built from one client-config JSON object, with realmGet$/realmSet$ pairs
 * that read and write the fields directly. As an IDisplayItem it uses Code for both id and code,
 * Name for both display texts, and Type and Description as they stand.
 * RealmHelper.storeLookupItems builds these from the server reply and matches them against stored
 * items by LookupItemGuid.
 */
package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONObject;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One lookup item of the client config (see LookupItemRepository for the JSON shape). Items are
 * grouped by GroupName; Type narrows an item within its group and Action carries the group's
 * extra value (a terms PDF link for a purpose of visit, the purpose code for a company).
 */
public class LookupItemContract extends RealmObject implements IDisplayItem {

    /**
     * Used by storeLookupItems to find the stored copy to update or delete. A missing guid is read
     * as "".
     */
    @PrimaryKey
    private String LookupItemGuid;
    private String GroupName;
    private String Code;
    private String Name;
    private String Description;
    private String Type;
    private String Action;
    /**
     * SortOrder is one of the fields findLookupItemNamesByGroupName sorts by, with Name as the
     * other.
     */
    private int SortOrder;
    /**
     * In an incremental load, storeLookupItems keeps an item only if this date is null or after
     * the requested date.
     */
    private Date LastEditDate;
    /**
     * Defaults to true for the no-argument constructor as well. An item read with "Active": false
     * makes storeLookupItems delete the stored copy instead of saving it.
     */
    private boolean Active = true;

    public LookupItemContract() {
    }

    /**
     * Missing text keys become "", a missing SortOrder becomes 0 and a missing Active becomes
     * true.
     */
    public LookupItemContract(JSONObject json) {
        LookupItemGuid = json.optString("LookupItemGuid", "");
        GroupName = json.optString("GroupName", "");
        Code = json.optString("Code", "");
        Name = json.optString("Name", "");
        Description = json.optString("Description", "");
        Type = json.optString("Type", "");
        Action = json.optString("Action", "");
        SortOrder = json.optInt("SortOrder", 0);
        // Null when the date is missing or unreadable, which in an incremental load always keeps
        // the item.
        LastEditDate = RealmHelper.parseDate(json.optString("LastEditDate", ""));
        Active = json.optBoolean("Active", true);
    }

    public String realmGet$LookupItemGuid() {
        return LookupItemGuid;
    }

    public void realmSet$LookupItemGuid(String value) {
        LookupItemGuid = value;
    }

    public String realmGet$GroupName() {
        return GroupName;
    }

    public void realmSet$GroupName(String value) {
        GroupName = value;
    }

    public String realmGet$Code() {
        return Code;
    }

    public void realmSet$Code(String value) {
        Code = value;
    }

    public String realmGet$Name() {
        return Name;
    }

    public void realmSet$Name(String value) {
        Name = value;
    }

    public String realmGet$Description() {
        return Description;
    }

    public void realmSet$Description(String value) {
        Description = value;
    }

    public String realmGet$Type() {
        return Type;
    }

    public void realmSet$Type(String value) {
        Type = value;
    }

    public String realmGet$Action() {
        return Action;
    }

    public void realmSet$Action(String value) {
        Action = value;
    }

    public int realmGet$SortOrder() {
        return SortOrder;
    }

    public void realmSet$SortOrder(int value) {
        SortOrder = value;
    }

    public Date realmGet$LastEditDate() {
        return LastEditDate;
    }

    public void realmSet$LastEditDate(Date value) {
        LastEditDate = value;
    }

    public boolean realmGet$Active() {
        return Active;
    }

    public void realmSet$Active(boolean value) {
        Active = value;
    }

    @Override
    public String _id() {
        // The id is Code, not LookupItemGuid, so two items that share a Code also share an id.
        return Code;
    }

    @Override
    public String _type() {
        return Type;
    }

    @Override
    public String _display() {
        // The list text and the picked text are both Name, so the two never differ for a lookup
        // item.
        return Name;
    }

    @Override
    public String _displaySelect() {
        return Name;
    }

    @Override
    public String _code() {
        return Code;
    }

    @Override
    public String _description() {
        return Description;
    }

    @Override
    public String toString() {
        // Name is also the text wherever the item is turned into a String.
        return Name;
    }
}
