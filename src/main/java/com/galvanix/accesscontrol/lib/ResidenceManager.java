/*
 * Builds the list of residences (customer contracts) a user can switch between and resolves which
 * one is active, with all state kept in AppData. getMemberResidences always puts the primary
 * residence first, then appends linked customers parsed from a JSON array, skipping IDs already
 * present. getActiveResidence scans that list for the stored active customer ID and falls back to
 * the primary residence. getAdapter exposes the same list to a simple one-line list view.
 */
package com.galvanix.accesscontrol.lib;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.CustomerContract;
import com.galvanix.openitemsdk.utils.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidenceManager {
    private static final String TAG = "ResidenceManager";
    private static ResidenceManager mInstance;

    private ResidenceManager() {
    }

    /**
     * Lazily creates the single instance on first call. The instance has no fields, so it only
     * serves as the receiver for getMemberResidences.
     */
    public static ResidenceManager getInstance() {
        if (mInstance == null) {
            mInstance = new ResidenceManager();
        }

        return mInstance;
    }

    /**
     * Only stores the ID and does not check it against the member list. An unknown ID makes
     * getActiveResidence fall back to the primary residence.
     */
    public static void setActiveResidence(String customerId) {
        AppData.getInstance().setCustomerIDOnly(customerId);
    }

    /**
     * Builds a new contract on every call from AppData's default customer ID and its
     * advanced-booking people and minor limits.
     */
    public static CustomerContract getPrimaryResidence() {
        CustomerContract contract = new CustomerContract();
        contract.realmSet$CustomerID(AppData.getInstance().getCustomerIDDefault());
        contract.realmSet$MaxNumberOfPeople(AppData.getInstance().getMobileAppAdvancedBookingsNumberOfPeople());
        contract.realmSet$MaxNumberOfMinors(AppData.getInstance().getMobileAppAdvancedBookingsNumberOfMinors());

        // Any exception while reading the name, such as a missing CustomerName key, leaves the
        // name empty instead of failing the whole contract.
        try {
            contract.realmSet$CustomerName(AppData.getInstance().getContactByDeviceTokenResult().getString("CustomerName"));
        } catch (Exception ex) {
            contract.realmSet$CustomerName("");
        }

        return contract;
    }

    public static CustomerContract getActiveResidence() {
        String activeCustomerId = AppData.getInstance().getCustomerIDOnly();
        Log.d(TAG, "Active Residence: " + activeCustomerId);

        for (CustomerContract contract : ResidenceManager.getInstance().getMemberResidences()) {
            Log.d(TAG, "Customer Residence: " + contract.realmGet$CustomerID());

            // The match ignores case, so a stored "ab12" selects a contract whose ID is "AB12".
            if (contract != null && StringHelper.StringsAreEqualIgnoringCaseAndNull(activeCustomerId, contract.realmGet$CustomerID())) {
                return contract;
            }
        }

        // Reached when no member ID matches, for example when no active ID has been stored yet.
        return getPrimaryResidence();
    }

    public static boolean hasLinkedResidences() {
        return AppData.getInstance().hasPossibleLinkedCustomers();
    }

    public static ArrayAdapter<CustomerContract> getAdapter(Context context) {
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ResidenceManager.getInstance().getMemberResidences());
    }

    public List<CustomerContract> getMemberResidences() {
        List<CustomerContract> list = new ArrayList<>();

        CustomerContract defaultCustomer = ResidenceManager.getPrimaryResidence();
        list.add(defaultCustomer);

        if (AppData.getInstance().hasPossibleLinkedCustomers()) {
            try {
                JSONArray linkedToCustomers = AppData.getInstance().getLinkedToCustomers();
                for (int i = 0; i < linkedToCustomers.length(); i++) {
                    JSONObject linked = linkedToCustomers.getJSONObject(i);

                    CustomerContract contract = new CustomerContract(linked);

                    // This duplicate check is case-sensitive, unlike the lookup in
                    // getActiveResidence. A linked entry repeating the primary ID is dropped, but
                    // the same ID in a different case is kept.
                    if (list.stream().noneMatch(c -> c.realmGet$CustomerID().equals(contract.realmGet$CustomerID()))) {
                        list.add(contract);
                    }
                }
            } catch (JSONException ex) {
                // A malformed entry stops the loop, and entries added before it are still
                // returned.
                Crashlytics.getInstance().recordException(ex);
                Log.e(TAG, ex.toString());
            }
        }

        return list;
    }
}
