package com.galvanix.openitemsdk.helpers.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.galvanix.openitemsdk.helpers.BuildHelper;

public class VolleyRequestQueue {

    private static VolleyRequestQueue mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;

    private VolleyRequestQueue(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (mInstance == null)
            mInstance = new VolleyRequestQueue(context);
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext);
        return mRequestQueue;
    }

    public boolean isPinned() {
        return BuildHelper.isSSLPinningRequired();
    }
}
