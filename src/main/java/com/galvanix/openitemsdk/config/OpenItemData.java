/*
 * Singleton store of the SDK's settings. Most of them are kept in a private SharedPreferences file
 * named by PREFERENCES and reached through OpenItemSDK's context, so init must run first. Writes
 * use apply, which makes a value readable at once while it reaches disk later. Several flags and
 * the local trigger address are read from the stored GetContactByDeviceToken JSON reply. The work
 * item cache, the current work item and the background flag live only in memory.
 */
package com.galvanix.openitemsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.workitemlist.WorkItem;
import com.galvanix.openitemsdk.workitemlist.WorkItemListItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * The SDK's settings, kept in SharedPreferences.
 */
public class OpenItemData {

    protected static final String PREFERENCES = "OpenItemData";
    private static OpenItemData mInstance;
    private static final Random mRandom = new Random();

    /**
     * The work items last listed, used when a reply can't be read.
     */
    public Collection<WorkItemListItem> workItemListItemsCache = new ArrayList<>();

    /**
     * Held only in memory, so it is false again after the process restarts.
     */
    private boolean mIsInBackground = false;

    /**
     * The work item being carried out, if any.
     */
    public WorkItem currentWorkItem;

    public static OpenItemData getInstance() {
        if (mInstance == null)
            mInstance = new OpenItemData();
        return mInstance;
    }

    /**
     * Later getInstance calls return this object. Passing null makes the next getInstance build a
     * fresh default.
     */
    protected static void setInstance(OpenItemData instance) {
        mInstance = instance;
    }

    protected SharedPreferences getPreferences() {
        return OpenItemSDK.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    protected String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    protected void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    protected void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    protected int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    protected long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public String getMemberNumber() {
        return getString("MemberNumber", "");
    }

    public void setMemberNumber(String memberNumber) {
        setString("MemberNumber", memberNumber);
    }

    public String getClientConfigKey() {
        return getString("ClientConfigKey", "");
    }

    public void setClientConfigKey(String clientConfigKey) {
        setString("ClientConfigKey", clientConfigKey);
    }

    public JSONObject getContactByDeviceTokenResult() {
        try {
            // A missing entry parses as an empty object, so callers get {} until a reply is
            // stored. Only stored text that can't be parsed gives null.
            return new JSONObject(getString("ContactByDeviceTokenResult", "{}"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setContactByDeviceTokenResult(JSONObject result) {
        // A null reply is stored as "{}", so a later read gives an empty object rather than null.
        setString("ContactByDeviceTokenResult", result == null ? "{}" : result.toString());
    }

    /**
     * The last GetContactByDeviceToken reply that was stored, used when the server can't be
     * reached.
     */
    public JSONObject getContactByDeviceTokenCache() {
        // Reads the same stored entry as getContactByDeviceTokenResult; there is no separate cache
        // key.
        return getContactByDeviceTokenResult();
    }

    public String getBaseUrl() {
        // Until a base URL is set, the string resource base_url is returned.
        return getString("BaseUrl", OpenItemSDK.getContext().getString(R.string.base_url));
    }

    public void setBaseUrl(String baseUrl) {
        setString("BaseUrl", baseUrl);
    }

    /**
     * QA and test servers are on hosts other than the live one.
     */
    public boolean isUPLiveQAorTest() {
        // A plain substring test on the whole URL. A base URL whose path contains "latest" counts,
        // since that contains "test".
        String baseUrl = getBaseUrl().toLowerCase();
        return baseUrl.contains("qa") || baseUrl.contains("test");
    }

    public boolean isInBackground() {
        return mIsInBackground;
    }

    public void setIsInBackground(boolean isInBackground) {
        mIsInBackground = isInBackground;
    }

    /**
     * The last nine digits of a phone number, e.g. "+27 82 123 4567" -> "821234567".
     */
    public static String getDigits9(String phoneNumber) {
        if (phoneNumber == null)
            return "";
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        // Everything but digits is stripped first. Fewer than nine digits are returned whole, so
        // "12-34" gives "1234", and null gives "".
        return digits.length() <= 9 ? digits : digits.substring(digits.length() - 9);
    }

    public void clearMobileAppPasscode() {
        // Stores an empty string rather than removing the key.
        setString("MobileAppPasscode", "");
    }

    public boolean hasActivePINS() {
        return getContactFlag("HasActivePINS");
    }

    public boolean hasLookupItems() {
        return getContactFlag("HasLookupItems");
    }

    public boolean parentWorkItemEnforceSequence() {
        return getContactFlag("ParentWorkItemEnforceSequence");
    }

    public String getLocalTriggerIpAddress() {
        JSONObject result = getContactByDeviceTokenResult();
        // isNull covers both a missing key and an explicit JSON null, which optString would
        // otherwise return as the text "null".
        if (result == null || result.isNull("LocalTriggerIpAddress"))
            return "";
        return result.optString("LocalTriggerIpAddress", "");
    }

    /**
     * A four digit number that tells one local trigger request from the next.
     */
    public int getRandomNumberForLocalTrigger() {
        // nextInt(9000) gives 0 to 8999, so the result runs from 1000 to 9999.
        return 1000 + mRandom.nextInt(9000);
    }

    private boolean getContactFlag(String name) {
        JSONObject result = getContactByDeviceTokenResult();
        // False when no reply is stored, when the flag is absent, or when it is not a boolean.
        // optBoolean also accepts the strings "true" and "false".
        return result != null && result.optBoolean(name, false);
    }
}
