package com.galvanix.accesscontrol.modules.remote;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;

/**
 * Placeholder until the remote module fills it: never registers.
 */
public class RemoteModule {

    private static RemoteModule mInstance;

    public static RemoteModule getInstance() {
        if (mInstance == null)
            mInstance = new RemoteModule();
        return mInstance;
    }

    public boolean register(AppData appData) {
        return false;
    }

    public Fragment init(Context context, AppData appData) {
        return new RemoteFragment();
    }

    public String getTag(Context context) {
        return context.getString(R.string.lblRemotesTitleText);
    }
}
