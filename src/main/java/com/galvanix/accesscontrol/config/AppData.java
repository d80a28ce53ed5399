/*
 * Keeps the app's settings on top of the SDK's OpenItemData, and makes itself the SDK's shared
 * instance through getInstance. Feature flags, limits and links are looked up in the stored client
 * config on each call, with a fixed default when a key is missing, so a newly stored config takes
 * effect at once. Contact fields come from the stored enrolment reply, and the other settings are
 * single preference values. clearRegistration removes the per-user keys in one edit, and
 * getPINMessageFromServer is the one method here that calls the server.
 */
package com.galvanix.accesscontrol.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's settings, kept in SharedPreferences next to the SDK's. Feature flags and limits are
 * read from the stored client config (the GetContactByDeviceToken reply), the contact from the
 * stored enrolment reply; the rest are plain settings.
 */
public class AppData extends OpenItemData {

    /**
     * Preference key of the stored enrolment reply, kept as a JSON string; clearRegistration
     * removes it.
     */
    private static final String PREF_CONTACT_DETAILS = "ContactDetails";

    /**
     * REQUEST_CODE extra of the intent that launched MainActivity.
     */
    public static int launchRequestCode = 0;

    /**
     * Swaps in an AppData when the SDK's shared instance is missing or only of the base type.
     * Every later caller then gets the same AppData back without a new one being made.
     */
    public static AppData getInstance() {
        OpenItemData instance = OpenItemData.getInstance();
        if (!(instance instanceof AppData)) {
            instance = new AppData();
            OpenItemData.setInstance(instance);
        }
        return (AppData) instance;
    }

    /**
     * Receives the number to send a booking's PIN message to and the message text;
     * getPINMessageFromServer calls it only on success.
     */
    public interface PINMessageCallback {
        void onPINMessage(String recipient, String message);
    }

    //region Client config

    private JSONObject getConfig() {
        // With no stored config this yields an empty object, so every getter below falls back to
        // its default instead of failing.
        JSONObject config = getContactByDeviceTokenResult();
        return config == null ? new JSONObject() : config;
    }

    private boolean getConfigBoolean(String key) {
        // A missing key reads as false, so a feature stays off until the config turns it on.
        return getConfig().optBoolean(key, false);
    }

    private String getConfigString(String key, String defaultValue) {
        JSONObject config = getConfig();
        // isNull is true both for a missing key and for a JSON null, so either one gives the
        // default.
        if (config.isNull(key))
            return defaultValue;
        return config.optString(key, defaultValue);
    }

    private int getConfigInt(String key, int defaultValue) {
        // Falls back to the default when the key is missing or its value cannot be read as a
        // number.
        return getConfig().optInt(key, defaultValue);
    }

    public boolean getMobileAppRegulars() {
        return getConfigBoolean("MobileAppRegulars");
    }

    public boolean getMobileAppRegularsTabHidden() {
        return getConfigBoolean("MobileAppRegularsTabHidden");
    }

    public boolean getMobileAppSOS() {
        return getConfigBoolean("MobileAppSOS");
    }

    public boolean getMobileAppInbox() {
        return getConfigBoolean("MobileAppInbox");
    }

    public boolean getMobileAppScan() {
        return getConfigBoolean("MobileAppScan");
    }

    public boolean getMobileAppVoiceClearanceTab() {
        return getConfigBoolean("MobileAppVoiceClearanceTab");
    }

    public boolean getMobileAppRemote() {
        return getConfigBoolean("MobileAppRemote");
    }

    public boolean getMobileAppRemoteQR() {
        return getConfigBoolean("MobileAppRemoteQR");
    }

    public boolean getMobileAppSupportTickets() {
        return getConfigBoolean("MobileAppSupportTickets");
    }

    public boolean getMobileAppWorkItemList() {
        return getConfigBoolean("MobileAppWorkItemList");
    }

    public boolean getMobileAppNFC() {
        return getConfigBoolean("MobileAppNFC");
    }

    public boolean isGuard() {
        return getConfigBoolean("IsGuard");
    }

    public boolean getIsSupervisor() {
        return getConfigBoolean("IsSupervisor");
    }

    public boolean requireVerboseLogging() {
        return getConfigBoolean("RequireVerboseLogging");
    }

    public String getMobileAppInformationLink() {
        return getConfigString("MobileAppInformationLink", "");
    }

    /**
     * Tab names default to "Information" and "Details" when the config has none, while the links
     * themselves default to empty.
     */
    public String getMobileAppInformationLinkTabName() {
        return getConfigString("MobileAppInformationLinkTabName", "Information");
    }

    public String getMobileAppAdditionalInformationLink() {
        return getConfigString("MobileAppAdditionalInformationLink", "");
    }

    public String getMobileAppAdditionalInformationLinkTabName() {
        return getConfigString("MobileAppAdditionalInformationLinkTabName", "Details");
    }

    /**
     * When the config does not set them, the day limits default to 1 and the people and minor
     * counts to 0.
     */
    public int getMobileAppAdvancedBookingsMaxDurationDays() {
        return getConfigInt("MobileAppAdvancedBookingsMaxDurationDays", 1);
    }

    public int getMobileAppAdvancedBookingsNumberOfPeople() {
        return getConfigInt("MobileAppAdvancedBookingsNumberOfPeople", 0);
    }

    public int getMobileAppAdvancedBookingsNumberOfMinors() {
        return getConfigInt("MobileAppAdvancedBookingsNumberOfMinors", 0);
    }

    public int getMobileAppShortTermRentalMaxDurationDays() {
        return getConfigInt("MobileAppShortTermRentalMaxDurationDays", 1);
    }

    public int getMobileAppGatePassMaxDurationDays() {
        return getConfigInt("MobileAppGatePassMaxDurationDays", 1);
    }

    public String getAccessTags() {
        return getConfigString("AccessTags", "");
    }

    public String getNFCAccessPointEncryptionKey() {
        return getConfigString("NFCAccessPointEncryptionKey", "");
    }

    public String getClientName() {
        // A name stored by setClientName overrides the config's ClientName, which is used only
        // while no name is stored.
        return getString("ClientName", getConfigString("ClientName", ""));
    }

    public void setClientName(String clientName) {
        setString("ClientName", clientName);
    }

    public boolean hasPossibleLinkedCustomers() {
        return getConfigBoolean("PossibleLinkedCustomers");
    }

    public JSONArray getLinkedToCustomers() {
        // Never null: a missing or non-array value gives a new empty array.
        JSONArray linked = getConfig().optJSONArray("LinkedToCustomers");
        return linked == null ? new JSONArray() : linked;
    }

    /**
     * The asset major categories ("GolfCart", "Pet", ...) the client offers in Settings.
     */
    public List<String> getMobileAppAssetCategories() {
        List<String> categories = new ArrayList<>();
        // A missing array gives an empty list; otherwise each element is added as a string, in
        // order.
        JSONArray items = getConfig().optJSONArray("MobileAppAssetCategories");
        for (int i = 0; items != null && i < items.length(); i++)
            categories.add(items.optString(i));
        return categories;
    }

    //endregion

    //region Contact

    /**
     * Keeps the enrolment reply as the contact and, as it carries the client config too, as the
     * config until the next config fetch.
     */
    public void setContactDetails(JSONObject contactDetails) {
        // A null reply is stored as an empty object, so getContactDetails can still parse what is
        // stored.
        setString(PREF_CONTACT_DETAILS, contactDetails == null ? "{}" : contactDetails.toString());
        setContactByDeviceTokenResult(contactDetails);
    }

    private JSONObject getContactDetails() {
        // Stored text that cannot be parsed yields an empty object, so each contact getter returns
        // its empty default.
        try {
            return new JSONObject(getString(PREF_CONTACT_DETAILS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getPrincipalID() {
        return getContactDetails().optString("PrincipalID", "");
    }

    public String getContactGUID() {
        return getContactDetails().optString("ContactGuid", "");
    }

    public String getCompany() {
        return getContactDetails().optString("Company", "");
    }

    public boolean getIsRegistered() {
        return getBoolean("IsRegistered", false);
    }

    public void setIsRegistered(boolean isRegistered) {
        setBoolean("IsRegistered", isRegistered);
    }

    public String getCustomerID() {
        return getString("CustomerID", "");
    }

    public void setCustomerID(String customerID) {
        setString("CustomerID", customerID);
    }

    public String getCustomerIDOnly() {
        return getString("CustomerIDOnly", "");
    }

    public void setCustomerIDOnly(String customerID) {
        setString("CustomerIDOnly", customerID);
    }

    public String getCustomerIDDefault() {
        return getString("CustomerIDDefault", "");
    }

    public void setCustomerIDDefault(String customerID) {
        setString("CustomerIDDefault", customerID);
    }

    public String getMemberName() {
        return getString("MemberName", "");
    }

    public void setMemberName(String memberName) {
        setString("MemberName", memberName);
    }

    public void setCustomerAddress(String customerAddress) {
        setString("CustomerAddress", customerAddress);
    }

    public void setMemberLocation(String memberLocation) {
        setString("MemberLocation", memberLocation);
    }

    public void setPrincipalPanicNr(String principalPanicNr) {
        setString("PrincipalPanicNr", principalPanicNr);
    }

    public String getPrincipalPanicNr() {
        return getString("PrincipalPanicNr", "");
    }

    public void setPossibleNotificationTags(String tags) {
        setString("PossibleNotificationTags", tags);
    }

    public void setUserNotificationTags(String tags) {
        setString("UserNotificationTags", tags);
    }

    public void setRegistrationHash(String registrationHash) {
        setString("RegistrationHash", registrationHash);
    }

    public long getVerificationOTPSentSeconds() {
        // Seconds since the epoch, as set when the launch screen's PIN request succeeds; 0 when
        // never set.
        return getPreferences().getLong("VerificationOTPSentSeconds", 0);
    }

    public void setVerificationOTPSentSeconds(long seconds) {
        getPreferences().edit().putLong("VerificationOTPSentSeconds", seconds).apply();
    }

    /**
     * Forgets the contact, the client config and the registration; settings of the device (base
     * URL, counters) stay.
     */
    public void clearRegistration() {
        // All keys are removed in one editor and applied together. PushToken, SelectedPhoneNumber,
        // the usage and rating counters, the OTP time and the web-view flags are not in the list
        // and are kept.
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : new String[]{"IsRegistered", PREF_CONTACT_DETAILS, "ContactByDeviceTokenResult",
                "ClientConfigKey", "MemberNumber", "MemberName", "CustomerID", "CustomerIDOnly",
                "CustomerIDDefault", "CustomerAddress", "MemberLocation", "PrincipalPanicNr",
                "PossibleNotificationTags", "UserNotificationTags", "RegistrationHash", "DefaultTab",
                "MaintenanceMessage", "ClientName"}) {
            editor.remove(key);
        }
        editor.apply();
    }

    //endregion

    //region App settings

    public boolean isThirdParty() {
        return getBoolean("IsThirdParty", false);
    }

    public boolean getIsLoggingEnabled() {
        return getBoolean("IsLoggingEnabled", false);
    }

    public String getDefaultTab() {
        return getString("DefaultTab", "");
    }

    public void setDefaultTab(String defaultTab) {
        setString("DefaultTab", defaultTab);
    }

    /**
     * A token other than the stored one is kept and queued as a server message, which
     * MainActivity.sendServerMessages posts on its next resume.
     */
    public void setPushToken(String pushToken) {
        // A null token, or one equal to the stored token, returns early, so the same token is not
        // queued twice in a row.
        if (pushToken == null || pushToken.equals(getString("PushToken", "")))
            return;
        setString("PushToken", pushToken);
        // The queued message goes to the default shared preferences of the SDK's context under
        // PUSH_TOKEN_SERVER_MESSAGE; a newer token overwrites a message not yet sent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OpenItemSDK.getContext());
        prefs.edit().putString("PUSH_TOKEN_SERVER_MESSAGE", "Push token: " + pushToken).apply();
    }

    public String getMaintenanceBaseUrl() {
        // Falls back to the SDK's base URL while no maintenance URL is stored.
        return getString("MaintenanceBaseUrl", getBaseUrl());
    }

    public void setMaintenanceMessage(String maintenanceMessage) {
        setString("MaintenanceMessage", maintenanceMessage);
    }

    public boolean shouldShowUnsupportedWebView() {
        return getBoolean("ShowUnsupportedWebView", false);
    }

    public void setshouldShowUnsupportedWebView(boolean show) {
        setBoolean("ShowUnsupportedWebView", show);
    }

    public boolean shouldShowWebViewPrompt() {
        // Defaults to true, so the prompt shows until it is turned off.
        return getBoolean("ShowWebViewPrompt", true);
    }

    public void setShouldShowWebViewPrompt(boolean show) {
        setBoolean("ShowWebViewPrompt", show);
    }

    /**
     * The review flow is offered once, after the app has been opened ten times.
     */
    public boolean shouldShowAppRating() {
        // With the usage counter at 10 or more and the dialog counter still 0, this is true; a
        // single incAppRatingDialogCounter call makes the second check fail from then on.
        return getPreferences().getInt("AppUsageCounter", 0) >= 10
                && getPreferences().getInt("AppRatingDialogCounter", 0) == 0;
    }

    public void incAppUsageCounter() {
        // Reads the current count (0 when unset) and stores it plus one.
        getPreferences().edit().putInt("AppUsageCounter", getPreferences().getInt("AppUsageCounter", 0) + 1).apply();
    }

    public void incAppRatingDialogCounter() {
        getPreferences().edit().putInt("AppRatingDialogCounter", getPreferences().getInt("AppRatingDialogCounter", 0) + 1).apply();
    }

    //endregion

    //region Selected booking

    public String getSelectedPhoneNumber() {
        return getString("SelectedPhoneNumber", "");
    }

    /**
     * Asks the server for the shareable message of a booking's PIN (by transaction ID, or else
     * the member's latest booking of the event type) and hands it to the callback with the
     * recipient's number. A failure is shown to the user instead.
     */
    public void getPINMessageFromServer(FragmentActivity activity, String eventType, String eventTransactionID, Date validUntil, PINMessageCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("EventType", eventType);
        params.put("TransactionID", eventTransactionID);
        // ValidUntil is sent in local time in the yyyy-MM-dd'T'HH:mm:ss pattern with English
        // digits, or as an empty value when there is no date.
        params.put("ValidUntil", validUntil == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(validUntil));
        // The SDK's default parameters are added to these three before the post.
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString("Cases/GetPINMessage"), APIHelper.appendDefaultParametersMap(params), result -> {
            // Transport errors and replies other than 200 are both shown through ExceptionHelper,
            // and the callback is not called for either.
            if (result.Error != null) {
                ExceptionHelper.handleException(activity, result.Error);
                return;
            }
            if (result.getReturnCode() != 200) {
                ExceptionHelper.handleException(activity, new ServerMessageException(result.getReturnCode(), result.getMessage()));
                return;
            }
            String recipient = JSONHelper.getString(result.JSONObjectResult, "ContactNumber");
            // An empty ContactNumber in the reply falls back to the stored selected phone number,
            // which may itself be empty.
            if (StringHelper.isNullOrEmpty(recipient))
                recipient = getSelectedPhoneNumber();
            callback.onPINMessage(recipient, result.getMessage());
        });
    }

    public void clearSelectedBooking() {
        // Resets the number to empty rather than removing it, so getPINMessageFromServer's
        // fallback recipient becomes empty as well.
        setString("SelectedPhoneNumber", "");
    }

    //endregion
}
