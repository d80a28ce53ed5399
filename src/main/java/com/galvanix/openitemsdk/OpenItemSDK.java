package com.galvanix.openitemsdk;

import android.content.Context;

public class OpenItemSDK {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return mContext;
    }
}
