package com.galvanix.openitemsdk.helpers.http;

import org.json.JSONObject;

/**
 * What came back from a request: the transport or HTTP error, the reply text and, when the reply
 * is a JSON object, that object.
 */
public class HttpResponseResult {

    public Exception Error;
    public JSONObject JSONObjectResult;
    public String StringResult;

    public HttpResponseResult() {
    }

    public HttpResponseResult(String body) {
        StringResult = body;
        if (body != null) {
            String text = body.trim();
            if (text.startsWith("{")) {
                try {
                    JSONObjectResult = new JSONObject(text);
                } catch (Exception e) {
                    JSONObjectResult = null;
                }
            }
        }
    }

    /**
     * The reply's "ReturnCode", or -1 when there is no reply object or it has no code.
     */
    public int getReturnCode() {
        if (JSONObjectResult == null)
            return -1;
        return JSONObjectResult.optInt("ReturnCode", -1);
    }

    /**
     * The reply's "Message", or "" when there is none.
     */
    public String getMessage() {
        if (JSONObjectResult == null || JSONObjectResult.isNull("Message"))
            return "";
        return JSONObjectResult.optString("Message", "");
    }
}
