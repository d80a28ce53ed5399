package com.galvanix.openitemsdk.helpers.communication;

import android.content.Context;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.LogHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.workitemlist.WorkItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

    public static final String LOOKUP_ITEMS_PATH = "/Contacts/GetContactByDeviceToken";
    public static final String ACTIVE_PINS_PATH = "/Cases/GetActivePINs";

    /**
     * Asks the server for the client config with the lookup items edited after lastEditDate
     * (param "LastEditDate"; "" for all) and stores its "LookupItems" (see LookupItemRepository):
     * a load from "" replaces the stored items, a later one updates the items whose LastEditDate
     * is after lastEditDate and removes those with "Active": false. The callback runs once they
     * are stored; when the server can't be reached the stored items stay as they are.
     */
    public static void loadLookupItemsFromLastEditDate(Realm realm, Context context, String lastEditDate, LoadCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("LastEditDate", lastEditDate == null ? "" : lastEditDate);
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString(LOOKUP_ITEMS_PATH), APIHelper.appendDefaultParametersMap(params), result -> {
            if (result == null || result.Error != null || result.JSONObjectResult == null) {
                Logger.e(TAG, "loadLookupItemsFromLastEditDate: " + (result == null ? "no reply" : result.Error));
                return;
            }
            try {
                withRealm(realm, db -> storeLookupItems(db, result.JSONObjectResult.optJSONArray(LookupItemRepository.LOOKUP_ITEMS), lastEditDate));
                if (callback != null)
                    callback.onLoaded();
            } catch (Exception ex) {
                Logger.e(TAG, "loadLookupItemsFromLastEditDate", ex);
            }
        });
    }

    /** Runs the work on the given Realm while it is open, else on a new instance closed after. */
    private static void withRealm(Realm realm, Realm.Transaction work) {
        if (realm != null && !realm.isClosed()) {
            work.execute(realm);
        } else {
            try (Realm db = Realm.getDefaultInstance()) {
                work.execute(db);
            }
        }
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
     * Asks the server for the PINs active now (POST /Cases/GetActivePINs, reply
     * {"ReturnCode": 200, "ActivePINs": [case, ...]}, each case in CaseContract's JSON form) and
     * keeps exactly those as the local CaseContracts. Either callback may be null; on an error the
     * stored PINs stay and errorCallback gets the error.
     */
    public static void loadActivePINS(Realm realm, LoadCallback callback, ErrorCallback errorCallback) {
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString(ACTIVE_PINS_PATH), APIHelper.appendDefaultParametersMap(new HashMap<>()), result -> {
            Throwable error = result == null ? new Exception("NullResultException") : result.Error;
            if (error == null && (result.JSONObjectResult == null || result.getReturnCode() != 200))
                error = new Exception(result.JSONObjectResult == null ? "InvalidResultException" : result.getMessage());
            if (error != null) {
                Logger.e(TAG, "loadActivePINS: " + error);
                if (errorCallback != null)
                    errorCallback.onError(error);
                return;
            }
            JSONArray pins = result.JSONObjectResult.optJSONArray("ActivePINs");
            final List<CaseContract> cases = new ArrayList<>();
            if (pins != null) {
                for (int i = 0; i < pins.length(); i++) {
                    JSONObject pin = pins.optJSONObject(i);
                    if (pin != null)
                        cases.add(new CaseContract(pin));
                }
            }
            withRealm(realm, db -> db.executeTransaction(t -> {
                t.delete(CaseContract.class);
                t.copyToRealmOrUpdate(cases);
            }));
            Logger.d(TAG, "Active PINs stored: " + cases.size());
            if (callback != null)
                callback.onLoaded();
        });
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
    public static void Log(WorkItem workItem, String type, String message) {
        LogHelper.log(OpenItemData.getInstance().getMemberNumber(), 0, type, message, workItem == null ? "" : "WorkItem " + workItem.workItemGuid);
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
