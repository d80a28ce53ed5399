package com.galvanix.openitemsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvanix.openitemsdk.OpenItemSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings, kept in SharedPreferences.
 */
public class OpenItemData {

    protected static final String PREFERENCES = "OpenItemData";
    private static OpenItemData mInstance;

    public static OpenItemData getInstance() {
        if (mInstance == null)
            mInstance = new OpenItemData();
        return mInstance;
    }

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

    public String getMemberNumber() {
        return getString("MemberNumber", "");
    }

    public void setMemberNumber(String memberNumber) {
        setString("MemberNumber", memberNumber);
    }

    public JSONObject getContactByDeviceTokenResult() {
        try {
            return new JSONObject(getString("ContactByDeviceTokenResult", "{}"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setContactByDeviceTokenResult(JSONObject result) {
        setString("ContactByDeviceTokenResult", result == null ? "{}" : result.toString());
    }

    public String getBaseUrl() {
        return getString("BaseUrl", "");
    }

    public void setBaseUrl(String baseUrl) {
        setString("BaseUrl", baseUrl);
    }

    /**
     * QA and test servers are on hosts other than the live one.
     */
    public boolean isUPLiveQAorTest() {
        String baseUrl = getBaseUrl().toLowerCase();
        return baseUrl.contains("qa") || baseUrl.contains("test") || baseUrl.contains("127.0.0.1") || baseUrl.contains("localhost");
    }
}
