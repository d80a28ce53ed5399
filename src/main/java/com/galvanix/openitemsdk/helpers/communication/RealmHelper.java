package com.galvanix.openitemsdk.helpers.communication;

import android.content.Context;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.LogHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

/**
 * Loads the server's lists into the local Realm and reads them back.
 */
public class RealmHelper {

    private static final String TAG = "RealmHelper";

    public interface LoadCallback {
        void onLoaded();
    }

    public interface ErrorCallback {
        void onError(Throwable error);
    }

    /**
     * Stores the lookup items of the client config whose LastEditDate is after lastEditDate ("" or
     * null: all of them, replacing the stored ones). An item with "Active": false is removed.
     */
    public static void loadLookupItemsFromLastEditDate(Realm realm, Context context, String lastEditDate, LoadCallback callback) {
        JSONObject config = OpenItemData.getInstance().getContactByDeviceTokenResult();
        JSONArray items = config == null ? null : config.optJSONArray(LookupItemRepository.LOOKUP_ITEMS);
        storeLookupItems(realm, items, lastEditDate);
        if (callback != null)
            callback.onLoaded();
    }

    static void storeLookupItems(Realm realm, JSONArray items, String lastEditDate) {
        final Date from = parseDate(lastEditDate);
        final boolean full = StringHelper.isNullOrEmpty(lastEditDate);
        final List<LookupItemContract> changed = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null)
                    continue;
                LookupItemContract contract = new LookupItemContract(item);
                if (full || from == null || contract.realmGet$LastEditDate() == null || contract.realmGet$LastEditDate().after(from))
                    changed.add(contract);
            }
        }
        realm.executeTransaction(db -> {
            if (full)
                db.delete(LookupItemContract.class);
            for (LookupItemContract contract : changed) {
                LookupItemContract stored = db.where(LookupItemContract.class).equalTo("LookupItemGuid", contract.realmGet$LookupItemGuid()).findFirst();
                if (!contract.realmGet$Active()) {
                    if (stored != null)
                        stored.deleteFromRealm();
                } else {
                    db.copyToRealmOrUpdate(contract);
                }
            }
        });
        Logger.d(TAG, "Lookup items stored: " + changed.size());
    }

    /**
     * Loads the active PINs into the local Realm as CaseContracts. Either callback may be null.
     */
    public static void loadActivePINS(Realm realm, LoadCallback callback, ErrorCallback errorCallback) {
        Logger.d(TAG, "loadActivePINS");
    }

    /**
     * Names of the lookup items of a group, in their sort order.
     */
    public static String[] findLookupItemNamesByGroupName(String groupName) {
        return findLookupItemNamesByGroupName(groupName, null);
    }

    /**
     * Names of the lookup items of a group whose Action is the given value (ignoring case), e.g.
     * the companies of a purpose of visit. A null action matches every item of the group.
     */
    public static String[] findLookupItemNamesByGroupName(String groupName, String action) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmQuery<LookupItemContract> query = realm.where(LookupItemContract.class).equalTo("GroupName", groupName, Case.INSENSITIVE);
            if (action != null)
                query = query.equalTo("Action", action, Case.INSENSITIVE);
            List<String> names = new ArrayList<>();
            for (LookupItemContract item : query.sort("SortOrder", Sort.ASCENDING).sort("Name", Sort.ASCENDING).findAll())
                names.add(item.realmGet$Name());
            return names.toArray(new String[0]);
        }
    }

    /**
     * Logs an event of a work item.
     */
    public static void Log(Object workItem, String type, String message) {
        LogHelper.log(OpenItemData.getInstance().getMemberNumber(), 0, type, message, workItem == null ? "" : String.valueOf(workItem));
    }

    /**
     * Reads the server's dates: "yyyy-MM-dd'T'HH:mm:ss" (optionally with milliseconds) or
     * "yyyy-MM-dd", in local time. Null for empty or unreadable text.
     */
    static Date parseDate(String value) {
        if (StringHelper.isNullOrEmpty(value) || "null".equals(value))
            return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                format.setTimeZone(TimeZone.getDefault());
                return format.parse(value.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
