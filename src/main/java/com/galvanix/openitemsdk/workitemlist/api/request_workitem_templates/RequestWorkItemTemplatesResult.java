/*
 * Holds the outcome of a raw template request: each constructor sets only one field, so a null
 * getException marks success, and getResult may then still be null.
 */
package com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates;

import org.json.JSONObject;

public class RequestWorkItemTemplatesResult {
    private Throwable mException;
    private JSONObject mResult;

    public RequestWorkItemTemplatesResult(Throwable exception) {
        mException = exception;
    }

    public RequestWorkItemTemplatesResult(JSONObject result) {
        mResult = result;
    }

    public Throwable getException() {
        return mException;
    }

    public JSONObject getResult() {
        return mResult;
    }
}
