/*
 * Keeps the last booking's choices as strings in a private SharedPreferences file. It reads the
 * group-size and multi-use PIN settings from the contact config held by OpenItemData. init must
 * run before the stored defaults work; until then every getter gives "" and every setter does
 * nothing. The limit methods are static and read the config again on each call.
 */
package com.galvanix.accesscontrol.modules.booking.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvanix.openitemsdk.config.OpenItemData;

import org.json.JSONObject;

/**
 * Remembers the choices of the last booking as defaults for the next one, and reads the group
 * and multi-use PIN limits from the client configuration. The getters give "" when nothing is
 * stored.
 */
public class BookingManager {
    private static final String PREFERENCES = "BookingManager";
    private static BookingManager mInstance;
    private SharedPreferences mPreferences;

    private BookingManager() {
    }

    public static void init(Context context) {
        // The application context is used, so the preferences hold no reference to an activity.
        getInstance().mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static BookingManager getInstance() {
        if (mInstance == null) {
            mInstance = new BookingManager();
        }

        return mInstance;
    }

    /**
     * The largest group one booking may hold; 0 turns group bookings off.
     */
    public static int getMaxGroupBooking() {
        return config().optInt("MobileAppAdvancedBookingsMaxGroupSize", 0);
    }

    public static int getMinGroupBooking() {
        return config().optInt("MobileAppAdvancedBookingsMinGroupSize", 2);
    }

    public static boolean allowMultiUsePins() {
        return config().optBoolean("MobileAppMultiUsePins", false);
    }

    private static JSONObject config() {
        JSONObject config = OpenItemData.getInstance().getContactByDeviceTokenResult();
        // A missing config reads as an empty object, so each limit falls back to its default: max
        // 0, min 2, multi-use PINs off.
        return config != null ? config : new JSONObject();
    }

    public String getDefaultSelectContactViaMethod() {
        return get("DefaultSelectContactViaMethod");
    }

    public void setDefaultSelectContactViaMethod(String value) {
        set("DefaultSelectContactViaMethod", value);
    }

    public String getDefaultShareViaMethod() {
        return get("DefaultShareViaMethod");
    }

    public void setDefaultShareViaMethod(String value) {
        set("DefaultShareViaMethod", value);
    }

    public String getDefaultBookingStartDate() {
        return get("DefaultBookingStartDate");
    }

    public void setDefaultBookingStartDate(String value) {
        set("DefaultBookingStartDate", value);
    }

    public String getDefaultBookingEndDate() {
        return get("DefaultBookingEndDate");
    }

    public void setDefaultBookingEndDate(String value) {
        set("DefaultBookingEndDate", value);
    }

    public String getDefaultVisitorType() {
        return get("DefaultVisitorType");
    }

    public void setDefaultVisitorType(String value) {
        set("DefaultVisitorType", value);
    }

    private String get(String key) {
        if (mPreferences == null)
            return "";
        String value = mPreferences.getString(key, "");
        // Guards against a null stored under the key, so callers always get a string.
        return value == null ? "" : value;
    }

    private void set(String key, String value) {
        // A null value is stored as ""; apply writes in the background and reports no result.
        if (mPreferences != null)
            mPreferences.edit().putString(key, value == null ? "" : value).apply();
    }
}
