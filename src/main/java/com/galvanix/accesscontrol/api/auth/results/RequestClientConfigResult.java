package com.galvanix.accesscontrol.api.auth.results;

import org.json.JSONObject;

/**
 * The client config the server returned, or the exception that stands for its refusal.
 */
public class RequestClientConfigResult {

    private JSONObject mClientConfig;
    private Throwable mException;

    public RequestClientConfigResult(JSONObject clientConfig) {
        mClientConfig = clientConfig;
    }

    public RequestClientConfigResult(Throwable exception) {
        mException = exception;
    }

    public JSONObject getClientConfig() {
        return mClientConfig;
    }

    public Throwable getException() {
        return mException;
    }
}
