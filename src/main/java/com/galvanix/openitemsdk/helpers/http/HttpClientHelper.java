/*
 * Builds Volley requests for the server and passes each result to a callback or an RxJava Single.
 * Every public form goes through send. send takes a body already encoded as form fields or JSON,
 * disables caching and retries, and queues a ResultRequest, which adds the default headers.
 * ResultRequest turns both replies and failures into one HttpResponseResult, so callers inspect
 * its Error instead of handling a separate error path. The Rx forms therefore report a failed
 * request through onSuccess too.
 */
package com.galvanix.openitemsdk.helpers.http;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.Logger;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests to the server on Volley. Every result reaches its callback on the main thread: a
 * reply of any HTTP status is read into the result (JSON object and text); a non-2xx status or a
 * failed connection also sets Error.
 */
public class HttpClientHelper {

    private static final String TAG = HttpClientHelper.class.getSimpleName();
    /**
     * Volley uses this as the timeout of the single attempt each request gets.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30000;

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

    // -------------------------------------------------------------------------------------------
    // Callback forms
    // -------------------------------------------------------------------------------------------

    public static void GET(String url, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        // No body or content type, so ResultRequest falls back to Volley's defaults.
        send(Request.Method.GET, url, null, null, DEFAULT_TIMEOUT_MS, delegate);
    }

    /**
     * Posts the parameters as a form.
     */
    public static void POST(String url, Map<String, ?> params, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        send(Request.Method.POST, url, FORM_CONTENT_TYPE, encodeForm(params), DEFAULT_TIMEOUT_MS, delegate);
    }

    /**
     * Posts the parameters as a JSON object.
     */
    public static void volleyPOST(String url, Map<String, ?> params, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        send(Request.Method.POST, url, JSON_CONTENT_TYPE, encodeJson(params), DEFAULT_TIMEOUT_MS, delegate);
    }

    /**
     * Same effect as POST, typed for string values.
     */
    public static void volleyPOSTFormData(String url, Map<String, String> params, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        send(Request.Method.POST, url, FORM_CONTENT_TYPE, encodeForm(params), DEFAULT_TIMEOUT_MS, delegate);
    }

    // -------------------------------------------------------------------------------------------
    // RxJava 2 forms: the Single always succeeds with the result; its Error tells of a failure.
    // -------------------------------------------------------------------------------------------

    public static io.reactivex.Single<HttpResponseResult> volleyPOSTFormDataWithObservable(String url, Map<String, String> params) {
        return volleyPOSTFormDataWithObservable(url, params, DEFAULT_TIMEOUT_MS);
    }

    public static io.reactivex.Single<HttpResponseResult> volleyPOSTFormDataWithObservable(String url, Map<String, String> params, int timeoutMs) {
        // Single.create is lazy: nothing is sent until subscription, and each subscription sends
        // its own request.
        return io.reactivex.Single.create(emitter -> {
            // The delegate is emitter::onSuccess, so a failed request also completes the Single,
            // with a result whose Error is set.
            Request<HttpResponseResult> request = send(Request.Method.POST, url, FORM_CONTENT_TYPE, encodeForm(params), timeoutMs, emitter::onSuccess);
            // Disposing the Single cancels the Volley request.
            emitter.setCancellable(request::cancel);
        });
    }

    public static io.reactivex.Single<HttpResponseResult> volleyPOSTWithObservable(String url, Map<String, ?> params, int timeoutMs) {
        return io.reactivex.Single.create(emitter -> {
            Request<HttpResponseResult> request = send(Request.Method.POST, url, JSON_CONTENT_TYPE, encodeJson(params), timeoutMs, emitter::onSuccess);
            emitter.setCancellable(request::cancel);
        });
    }

    // -------------------------------------------------------------------------------------------
    // RxJava 3 form
    // -------------------------------------------------------------------------------------------

    /**
     * Posts the parameters as a form; the Single always succeeds with the result.
     */
    public static io.reactivex.rxjava3.core.Single<HttpResponseResult> Post(String url, Map<String, ?> params) {
        return io.reactivex.rxjava3.core.Single.create(emitter -> {
            Request<HttpResponseResult> request = send(Request.Method.POST, url, FORM_CONTENT_TYPE, encodeForm(params), DEFAULT_TIMEOUT_MS, emitter::onSuccess);
            emitter.setCancellable(request::cancel);
        });
    }

    // -------------------------------------------------------------------------------------------
    // Request
    // -------------------------------------------------------------------------------------------

    private static Request<HttpResponseResult> send(int method, String url, String contentType, byte[] body, int timeoutMs,
                                                    HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        Logger.d(TAG, (method == Request.Method.GET ? "GET " : "POST ") + url);
        ResultRequest request = new ResultRequest(method, url, contentType, body, delegate);
        // Caching is off, so every call reaches the server.
        request.setShouldCache(false);
        // Zero retries with backoff 1 means exactly one attempt, ending after timeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        VolleyRequestQueue.getInstance(OpenItemSDK.getContext()).addToRequestQueue(request);
        // Returned so that the Rx forms can cancel it.
        return request;
    }

    private static byte[] encodeForm(Map<String, ?> params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // Entries with a null key or value are left out entirely.
                    if (entry.getKey() == null || entry.getValue() == null)
                        continue;
                    if (form.length() > 0)
                        form.append('&');
                    // URLEncoder turns spaces into '+': {"q": "a b", "n": 2} gives q=a+b&n=2, in
                    // the map's iteration order.
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch is not reached in practice.
                throw new RuntimeException(e);
            }
        }
        // A null or empty map gives an empty body.
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] encodeJson(Map<String, ?> params) {
        // A null map posts "{}".
        JSONObject json = params == null ? new JSONObject() : new JSONObject(params);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The error a caller sees: the cause of a failed connection (a refused connection as
     * HttpHostConnectException, an unknown host as UnknownHostException), else Volley's error.
     */
    private static Exception toError(String url, VolleyError error) {
        Throwable cause = error.getCause();
        // A refused connection with no reply is rewrapped as HttpHostConnectException, naming the
        // host, port and scheme taken from the URL. getPort is -1 when the URL has no explicit
        // port.
        if (error.networkResponse == null && cause instanceof ConnectException && !(cause instanceof HttpHostConnectException)) {
            Uri uri = Uri.parse(url);
            return new HttpHostConnectException((IOException) cause, new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
        }
        // Other causes without a reply, such as UnknownHostException, are passed on unwrapped.
        if (error.networkResponse == null && cause instanceof Exception)
            return (Exception) cause;
        // When the server answered, e.g. with a 404, the VolleyError itself is returned, with its
        // networkResponse holding the status.
        return error;
    }

    private static class ResultRequest extends Request<HttpResponseResult> {

        private final String mContentType;
        private final byte[] mBody;
        private final HttpRequestAsyncTask.HttpResponseDelegate mDelegate;

        ResultRequest(int method, String url, String contentType, byte[] body, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
            // No error listener is passed because deliverError is overridden to use the same
            // delegate.
            super(method, url, null);
            mContentType = contentType;
            mBody = body;
            mDelegate = delegate;
        }

        @Override
        public Map<String, String> getHeaders() {
            // Headers are taken from APIHelper when Volley sends the request.
            return APIHelper.getDefaultHeaders();
        }

        @Override
        public String getBodyContentType() {
            // GET passes no content type and gets Volley's default.
            return mContentType != null ? mContentType : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() {
            return mBody;
        }

        @Override
        protected Response<HttpResponseResult> parseNetworkResponse(NetworkResponse response) {
            // The cache entry is null because caching is off; the body text becomes the result.
            return Response.success(new HttpResponseResult(readBody(response)), null);
        }

        @Override
        protected void deliverResponse(HttpResponseResult result) {
            // A null delegate drops the result.
            if (mDelegate != null)
                mDelegate.onPostExecute(result);
        }

        @Override
        public void deliverError(VolleyError error) {
            // When there was a reply, its body is still read, so an error message from the server
            // is available alongside Error.
            HttpResponseResult result = error.networkResponse != null
                    ? new HttpResponseResult(readBody(error.networkResponse))
                    : new HttpResponseResult();
            result.Error = toError(getUrl(), error);
            Logger.w(TAG, "Request failed: " + getUrl() + " " + result.Error);
            if (mDelegate != null)
                mDelegate.onPostExecute(result);
        }

        private static String readBody(NetworkResponse response) {
            // A reply with no data reads as empty text.
            if (response.data == null)
                return "";
            try {
                // The charset comes from the Content-Type header, or UTF-8 when none is given; an
                // unknown charset name falls back to UTF-8 below.
                return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return new String(response.data, StandardCharsets.UTF_8);
            }
        }
    }
}
