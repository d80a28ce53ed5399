/*
 * Keeps the customer's asset list and the results of add and remove requests for a settings
 * screen. Each public request goes through post, which sends a form to a path under the API base
 * URL and routes failures to the LiveData given for that request. Add and remove reload the list
 * only on success, so observers get the new list on onRequestRegisteredAssets, while errors from
 * that reload arrive on onRequestRegisteredAssetsException.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.utils.SingleEvent;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.AssetContract;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loads, adds and removes the assets registered to the current customer. Every request answers
 * through the LiveData below; a successful add or remove is followed by a fresh list.
 */
public class AssetViewModel extends ViewModel {
    /**
     * Paths relative to the API base URL.
     */
    private static final String GET_ASSETS_ENDPOINT = "Contacts/GetAssetContracts";
    private static final String ADD_ASSET_BY_BARCODE_ENDPOINT = "Contacts/AddAssetByBarcode";
    private static final String REMOVE_ASSET_ENDPOINT = "Contacts/RemoveAssetContract";

    private final MutableLiveData<SingleEvent<List<AssetContract>>> mRegisteredAssets = new MutableLiveData<>();
    /**
     * Each request kind has its own failure stream, so an observer can tell a failed load from a
     * failed add or remove.
     */
    private final MutableLiveData<SingleEvent<Throwable>> mRegisteredAssetsException = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<Throwable>> mException = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<Throwable>> mRemoveAssetException = new MutableLiveData<>();

    public LiveData<SingleEvent<List<AssetContract>>> onRequestRegisteredAssets() {
        return mRegisteredAssets;
    }

    public LiveData<SingleEvent<Throwable>> onRequestRegisteredAssetsException() {
        return mRegisteredAssetsException;
    }

    /**
     * Failures of an add request.
     */
    public LiveData<SingleEvent<Throwable>> onException() {
        return mException;
    }

    public LiveData<SingleEvent<Throwable>> onRequestRemoveAssetException() {
        return mRemoveAssetException;
    }

    public void requestRegisteredAssets() {
        post(GET_ASSETS_ENDPOINT, customerParameters(), mRegisteredAssetsException, result -> {
            // A reply without an Assets array gives an empty list, not an error.
            JSONArray items = result.JSONObjectResult.optJSONArray("Assets");
            List<AssetContract> assets = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                // A malformed entry throws from getJSONObject; post catches it and reports it on
                // the load failure LiveData.
                assets.add(new AssetContract(items.getJSONObject(i)));
            }
            mRegisteredAssets.setValue(new SingleEvent<>(assets));
        });
    }

    /**
     * Registers the asset whose barcode was scanned, with the barcode image as its photo.
     */
    public void requestAddRegisteredAsset(String barcode, String base64Image) {
        AssetContract asset = new AssetContract();
        asset.realmSet$Barcode(barcode);
        // The GUID is made on the phone, so the asset's id exists before the server answers.
        asset.realmSet$AssetGuid(String.valueOf(UUID.randomUUID()));
        asset.realmSet$CustomerID(AppData.getInstance().getCustomerID());
        asset.realmSet$PrincipalID(AppData.getInstance().getPrincipalID());
        // Without an image the photo field is left unset.
        if (!StringHelper.isNullOrEmpty(base64Image))
            asset.realmSet$PhotoData(base64Image);
        asset.realmSet$CreationDate(new Date());
        asset.realmSet$PurchaseDate(new Date());
        asset.realmSet$LastEditDate(new Date());
        asset.realmSet$Active(true);

        // The whole contract is flattened to string form fields; success triggers a full reload
        // instead of a local append.
        post(ADD_ASSET_BY_BARCODE_ENDPOINT, JSONHelper.toStringMap(asset), mException, result -> requestRegisteredAssets());
    }

    public void requestRemoveRegisteredAsset(AssetContract asset, String reasonCode) {
        Map<String, String> params = customerParameters();
        // The form carries CustomerID, AssetGuid and ReasonCode.
        params.put("AssetGuid", asset.realmGet$AssetGuid());
        params.put("ReasonCode", reasonCode);
        post(REMOVE_ASSET_ENDPOINT, params, mRemoveAssetException, result -> requestRegisteredAssets());
    }

    /**
     * Lets success handlers throw, such as JSON errors, so post can turn them into failures.
     */
    private interface OnSuccess {
        void onSuccess(HttpResponseResult result) throws Exception;
    }

    /**
     * Posts the form and hands a 200 reply to onSuccess; anything else ends in the failure LiveData.
     */
    private void post(String endpoint, Map<String, String> params, MutableLiveData<SingleEvent<Throwable>> failure, OnSuccess onSuccess) {
        try {
            // Default parameters are added to the form before sending.
            HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString(endpoint), APIHelper.appendDefaultParametersMap(params), result -> {
                try {
                    // Checks run in order: no result, then a transport error, then a non-200 code
                    // or missing JSON body, which uses the server message as the exception text.
                    if (result == null)
                        throw new Exception("No response from the server");
                    if (result.Error != null)
                        throw result.Error;
                    if (result.getReturnCode() != 200 || result.JSONObjectResult == null)
                        throw new Exception(result.getMessage());
                    onSuccess.onSuccess(result);
                } catch (Throwable ex) {
                    failure.setValue(new SingleEvent<>(ex));
                }
            });
        } catch (Exception ex) {
            // Covers an exception thrown while starting the request, before any callback.
            failure.setValue(new SingleEvent<>(ex));
        }
    }

    /**
     * A fresh map on each call, so callers like remove can add keys without affecting others.
     */
    private static Map<String, String> customerParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("CustomerID", AppData.getInstance().getCustomerID());
        return params;
    }
}
