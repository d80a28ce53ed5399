package com.galvanix.openitemsdk.helpers.http;

/**
 * Holds the callback that receives the result of a request.
 */
public class HttpRequestAsyncTask {

    public interface HttpResponseDelegate {
        void onPostExecute(HttpResponseResult result);
    }
}
