/*
 * Keeps one Volley request queue for the process, tied to an application context. getInstance
 * picks or replaces the holder, getRequestQueue builds the queue on first use under the instance
 * lock, and addToRequestQueue hands each request to that queue.
 */
package com.galvanix.openitemsdk.helpers.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.galvanix.openitemsdk.helpers.BuildHelper;

public class VolleyRequestQueue {

    private static VolleyRequestQueue mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;

    private VolleyRequestQueue(Context context) {
        // Holds the application context when one exists, so the long-lived holder does not keep a
        // short-lived Activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * One queue per application context; a new application context gets a new queue and the old
     * one is stopped.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by identity. The old queue is stopped before it is dropped so its
        // dispatcher threads end instead of running on unreferenced.
        if (mInstance != null && mInstance.mContext != appContext) {
            if (mInstance.mRequestQueue != null)
                mInstance.mRequestQueue.stop();
            mInstance = null;
        }
        if (mInstance == null)
            mInstance = new VolleyRequestQueue(context);
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        // Created lazily while holding the instance lock, so concurrent first callers still share
        // a single queue.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext);
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * Only reports the build setting; nothing here changes how the queue is built.
     */
    public boolean isPinned() {
        return BuildHelper.isSSLPinningRequired();
    }
}
