/*
 * Fetches the work item template tree and turns it into a list of WorkItemListItem models, wrapped
 * in RxJava Singles. requestWorkItemTemplates posts to the configured endpoint and wraps either
 * the JSON body or the server error in a RequestWorkItemTemplatesResult. getWorkItemTemplates
 * either makes that request or reads the cached JSON from OpenItemData, then parses the single
 * top-level template's WorkItemTemplateItems into models. Setup problems come back as a
 * WorkItemTemplatesResult carrying an exception, structural gaps in the JSON as stream errors, and
 * parse failures as the cached model list plus the exception.
 */
package com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates;

import android.net.Uri;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.workitemlist.WorkItemListItem;
import com.galvanix.openitemsdk.workitemlist.WorkItemModule;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkItemTemplates implements IRequestWorkItemTemplates {
    private static final String TAG = "RequestWorkItemTemplates";

    /**
     * Built when the instance is created, so the base URL from APIHelper is read once per
     * RequestWorkItemTemplates object.
     */
    private Uri mURI = Uri.parse(APIHelper.getBaseUrlWithPathString("/Contacts/GetContactByDeviceToken"));

    @Override
    public Single<WorkItemTemplatesResult> getWorkItemTemplates(boolean forceRefresh) {
        Single<RequestWorkItemTemplatesResult> requestWorkItemTemplatesResultSingle;
        // Only a forced refresh touches the network; otherwise the cached response from
        // OpenItemData is parsed and no request is made.
        if (forceRefresh) {
            // Refresh the WorkItemTemplatesRequest from server
            requestWorkItemTemplatesResultSingle = requestWorkItemTemplates()
                    .flatMap(result -> Single.create(new SingleOnSubscribe<RequestWorkItemTemplatesResult>() {
                        @Override
                        public void subscribe(SingleEmitter<RequestWorkItemTemplatesResult> emitter) throws Throwable {
                            // A server-reported error is replaced by the cache, but a
                            // NullResponseException or a failed Post from requestWorkItemTemplates
                            // is not caught here and reaches the subscriber as an error.
                            if (result.getException() == null) {
                                emitter.onSuccess(result);
                            }
                            else {
                                // Fallback to cached RequestWorkItemTemplatesResult if there is an exception
                                emitter.onSuccess(getCachedWorkItemTemplates());
                            }
                        }
                    }));
        }
        else {
            // Return cached RequestWorkItemTemplatesResult
            requestWorkItemTemplatesResultSingle = Single.just(getCachedWorkItemTemplates());
        }

        // Both branches meet here, so cached and fresh JSON go through the same parsing rules.
        return requestWorkItemTemplatesResultSingle
                .flatMap(response -> Single.create(new SingleOnSubscribe<WorkItemTemplatesResult>() {
            @Override
            public void subscribe(SingleEmitter<WorkItemTemplatesResult> emitter) throws Throwable {
                try {
                    ArrayList<WorkItemListItem> linkedWorkItemsList = new ArrayList<>();

                    // Get Response Result
                    JSONObject result = response.getResult();

                    // A null result means the source JSON itself was null, fresh or cached,
                    // because error results were already swapped for the cache above.
                    if (result != null) {
                        if (result.has("WorkItemTemplates")) {
                            if (!result.isNull("WorkItemTemplates")) {
                                // Check for Correct # of Level 1 Items returned (should be 1 item exactly)
                                JSONArray listWorkItemTemplates = result.getJSONArray("WorkItemTemplates");
                                // An empty WorkItemTemplates array is reported through onSuccess
                                // (ERR-A), not as a stream error, so subscribers must check
                                // getException.
                                if (listWorkItemTemplates.length() > 0) {
                                    // Handles incorrectly set up Work List Templates server side
                                    if (listWorkItemTemplates.length() > 1) {
                                        // For example, an array of two templates yields only this
                                        // error result and none of the items are parsed.
                                        emitter.onSuccess(new WorkItemTemplatesResult(
                                                new Exception("Incorrect Work Item " +
                                                        "Template Setup. Top Level may ony contain 1 Item..")
                                        ));
                                        // Stops here so the code below does not parse the first
                                        // template and emit a second time.
                                        return;
                                    }

                                    // Get the Level 2 Work Item Template list from list returned
                                    JSONArray listLinkedItemsLevel2 = listWorkItemTemplates
                                            .getJSONObject(0)
                                            .getJSONArray("WorkItemTemplateItems");

                                    // Handle No Linked Items Error
                                    if (listLinkedItemsLevel2.length() == 0) {
                                        // A template lacking the WorkItemTemplateItems key does
                                        // not reach this check: getJSONArray throws a
                                        // JSONException, which lands in the catch block.
                                        emitter.onSuccess(new WorkItemTemplatesResult(new Exception("You have no Linked Work Items (ERR-B).")));
                                        return;
                                    }

                                    // Loop through list of Templates list
                                    for (int i = 0; i < listLinkedItemsLevel2.length(); i++) {
                                        // Get Level 2 Work Item Template Obj
                                        JSONObject workItemTemplateObj = listLinkedItemsLevel2.getJSONObject(i);

                                        // Create new Model and Add to list
                                        WorkItemListItem workItemListModel = new WorkItemListItem(workItemTemplateObj);

                                        // Populate Hierarchical List Array of Model Object
                                        linkedWorkItemsList.add(workItemListModel);
                                    }

                                    // Example: one template holding three WorkItemTemplateItems
                                    // yields a list of three models in array order.
                                    emitter.onSuccess(new WorkItemTemplatesResult(linkedWorkItemsList));
                                }
                                else {
                                    // Handle No Work Item Templates List Return
                                    emitter.onSuccess(new WorkItemTemplatesResult(new Exception("You have no Linked Work Items (ERR-A).")));
                                }
                            }
                            else {
                                // Handle "WorkItemTemplates" field was returned as "null"
                                emitter.onError(new Exception("NoWorkItemTemplates"));
                            }
                        }
                        else {
                            // Handles No WorkItemTemplates field exists
                            emitter.onError(new Exception("NullWorkItemTemplatesField"));
                        }
                    }
                    else {
                        // Also reached when the cache is empty on the non-refresh path.
                        emitter.onError(new Exception("NoResultReceivedException"));
                    }
                }
                catch (Exception e) {
                    // Fall back to the cached work items if parsing fails
                    ArrayList<WorkItemListItem> workItemListItems = new ArrayList<>();
                    // Copying into a new ArrayList means clearing or refilling the returned list
                    // leaves the shared cache list intact, though the item objects themselves are
                    // shared.
                    workItemListItems.addAll(OpenItemData.getInstance().workItemListItemsCache);
                    emitter.onSuccess(new WorkItemTemplatesResult(workItemListItems, e));
                }
            }
        }));
    }

    /**
     * Wraps the cached JSON as a success result; a null cache gives a null getResult, which the
     * parser turns into NoResultReceivedException.
     */
    private RequestWorkItemTemplatesResult getCachedWorkItemTemplates() {
        return new RequestWorkItemTemplatesResult(OpenItemData
                .getInstance()
                .getContactByDeviceTokenCache());
    }

    @Override
    public Single<RequestWorkItemTemplatesResult> requestWorkItemTemplates() {
        HashMap<String, Object> postDataParams = new HashMap<>();
        // The posted parameter map is always empty, and any error raised by Post itself propagates
        // unchanged to the subscriber.
        return HttpClientHelper.Post(mURI.toString(), postDataParams)
                .flatMap(response -> Single.create(new SingleOnSubscribe<RequestWorkItemTemplatesResult>() {
                    @Override
                    public void subscribe(SingleEmitter<RequestWorkItemTemplatesResult> emitter) throws Throwable {
                        if (response != null) {
                            // A server error is delivered through onSuccess with the exception
                            // set, which lets getWorkItemTemplates fall back to the cache instead
                            // of failing.
                            if (response.Error == null) {
                                WorkItemModule.debug(TAG,"(getWorkItemTemplates)","Result: " + response.JSONObjectResult);
                                emitter.onSuccess(new RequestWorkItemTemplatesResult(response.JSONObjectResult));
                            }
                            else {
                                WorkItemModule.debug(TAG,"(getWorkItemTemplates)","Exception: " + response.Error);
                                emitter.onSuccess(new RequestWorkItemTemplatesResult(response.Error));
                            }
                        }
                        else {
                            WorkItemModule.debug(TAG,"(getWorkItemTemplates)","Exception: Null Response Received from Server");
                            // Only a missing response object becomes a stream error here.
                            emitter.onError(new Exception("NullResponseException"));
                        }
                    }
                }));
    }
}
