package com.galvanix.openitemsdk.repositories;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;

import java.util.ArrayList;
import java.util.List;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

/**
 * The client's lookup lists (purposes of visit, companies, asset categories, ...), read from the
 * local Realm. RealmHelper.loadLookupItemsFromLastEditDate stores them from the client config.
 *
 * JSON shape: the client config (the reply of POST /Contacts/GetContactByDeviceToken, kept as
 * OpenItemData's contact result) holds
 * <pre>
 * "LookupItems": [
 *   {"LookupItemGuid": "5c0e...",           unique id
 *    "GroupName": "PurposeOfVisit",          the list the item belongs to (see the GROUP_ constants)
 *    "Code": "GatePass",                     value stored/sent; the id of the item
 *    "Name": "Gate Pass",                    text shown
 *    "Description": "",                      extra text; for AssetColour the colour "#RRGGBB"
 *    "Type": "MobileAppPreBook",             narrows the item inside its group (see below)
 *    "Action": "",                           extra value (see below)
 *    "SortOrder": 1,
 *    "LastEditDate": "2026-12-01T08:00:00",  items edited after a given date are reloaded
 *    "Active": true}                         false removes the item
 * ]
 * </pre>
 * Groups and what Type and Action mean in them:
 * <ul>
 * <li>PurposeOfVisit: Type is the screen it is offered on ("MobileAppAdvancedBookings",
 * "MobileAppPreBook", "MobileAppDeliveries" ...); Action a terms-and-conditions link (".pdf").</li>
 * <li>Companies: Action is the Code of the purpose of visit the company serves.</li>
 * <li>AssetCategory, AssetType, AssetColour, AssetDeleteReason: Type is the asset's major
 * category ("GolfCart", "Pet").</li>
 * <li>AssetModel: Type is the Name of the AssetCategory item the model belongs to.</li>
 * <li>SupportTicketType: Code is the ticket's query type, Name its text.</li>
 * </ul>
 */
public class LookupItemRepository {

    public static final String LOOKUP_ITEMS = "LookupItems";

    public static final String GROUP_PURPOSE_OF_VISIT = "PurposeOfVisit";
    public static final String GROUP_COMPANIES = "Companies";
    public static final String GROUP_ASSET_CATEGORY = "AssetCategory";
    public static final String GROUP_ASSET_TYPE = "AssetType";
    public static final String GROUP_ASSET_COLOUR = "AssetColour";
    public static final String GROUP_ASSET_MODEL = "AssetModel";
    public static final String GROUP_ASSET_DELETE_REASON = "AssetDeleteReason";
    public static final String GROUP_SUPPORT_TICKET_TYPE = "SupportTicketType";

    public static final String TYPE_ADVANCED_BOOKINGS = "MobileAppAdvancedBookings";

    /**
     * Items of a group, optionally of one Type and one Code (both ignoring case), in sort order.
     */
    private static List<LookupItemContract> find(Realm realm, String group, String type, String code) {
        RealmQuery<LookupItemContract> query = realm.where(LookupItemContract.class).equalTo("GroupName", group, Case.INSENSITIVE);
        if (type != null)
            query = query.equalTo("Type", type, Case.INSENSITIVE);
        if (code != null)
            query = query.equalTo("Code", code, Case.INSENSITIVE);
        return new ArrayList<>(query.sort("SortOrder", Sort.ASCENDING).sort("Name", Sort.ASCENDING).findAll());
    }

    private static List<LookupItemContract> find(String group, String type, String code) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return find(realm, group, type, code);
        }
    }

    private static List<IDisplayItem> displayItems(List<LookupItemContract> items) {
        return new ArrayList<>(items);
    }

    // ---- purposes of visit ----

    public static LookupItemContract LookUpPurposeOfVisitByCode(String code) {
        if (StringHelper.isNullOrEmpty(code))
            return null;
        List<LookupItemContract> items = find(GROUP_PURPOSE_OF_VISIT, null, code);
        return items.isEmpty() ? null : items.get(0);
    }

    /** The purpose of visit with this name (as shown in the dropdowns), or null. */
    public static LookupItemContract LookUpPurposeOfVisit(String name) {
        if (StringHelper.isNullOrEmpty(name))
            return null;
        for (LookupItemContract item : find(GROUP_PURPOSE_OF_VISIT, null, null)) {
            if (name.equals(item.realmGet$Name()))
                return item;
        }
        return null;
    }

    public static LookupItemContract[] LookUpPurposeOfVisit() {
        return find(GROUP_PURPOSE_OF_VISIT, null, null).toArray(new LookupItemContract[0]);
    }

    public static List<IDisplayItem> LookUpPurposeOfVisit_IDisplayItem() {
        return displayItems(find(GROUP_PURPOSE_OF_VISIT, null, null));
    }

    /** The purposes of visit offered on one screen (their Type). */
    public static List<LookupItemContract> getPurposesOfVisit(String type) {
        return find(GROUP_PURPOSE_OF_VISIT, type, null);
    }

    /** The advanced-booking purposes of visit, shown by name. */
    public static ArrayAdapter<IDisplayItem> getPurposeOfVisitAdapter(Context context) {
        return new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, displayItems(getPurposesOfVisit(TYPE_ADVANCED_BOOKINGS)));
    }

    // ---- assets ----

    public static List<IDisplayItem> LookUpAssetMajorCategories(String majorCategory) {
        return displayItems(find(GROUP_ASSET_CATEGORY, majorCategory, null));
    }

    public static List<IDisplayItem> LookUpAssetMajorTypes(String majorCategory) {
        return displayItems(find(GROUP_ASSET_TYPE, majorCategory, null));
    }

    public static List<IDisplayItem> LookUpAssetMajorColour(String majorCategory) {
        return displayItems(find(GROUP_ASSET_COLOUR, majorCategory, null));
    }

    /** The colour with this code of a major category (its Description is the colour). */
    public static List<IDisplayItem> LookUpAssetMajorColour(String majorCategory, String colourCode) {
        return displayItems(find(GROUP_ASSET_COLOUR, majorCategory, colourCode == null ? "" : colourCode));
    }

    /** The models of a category, by the category's name. */
    public static List<IDisplayItem> LookUpAssetMinorModels(String categoryName) {
        return displayItems(find(GROUP_ASSET_MODEL, categoryName == null ? "" : categoryName, null));
    }

    public static List<IDisplayItem> LookUpAssetMajorDeleteReasons(String majorCategory) {
        return displayItems(find(GROUP_ASSET_DELETE_REASON, majorCategory, null));
    }

    // ---- support ----

    /** The text of a support ticket's query type; the type itself when it is not a lookup item. */
    public static String LookUpSupportTypeName(Realm realm, String queryType) {
        if (StringHelper.isNullOrEmpty(queryType))
            return queryType;
        List<LookupItemContract> items = realm != null && !realm.isClosed()
                ? find(realm, GROUP_SUPPORT_TICKET_TYPE, null, queryType)
                : find(GROUP_SUPPORT_TICKET_TYPE, null, queryType);
        return items.isEmpty() || StringHelper.isNullOrEmpty(items.get(0).realmGet$Name()) ? queryType : items.get(0).realmGet$Name();
    }
}
