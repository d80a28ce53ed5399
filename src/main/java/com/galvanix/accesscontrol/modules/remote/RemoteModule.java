package com.galvanix.accesscontrol.modules.remote;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;

/**
 * The remote tab: gates opened from the phone, by QR code when the client config says so.
 */
public class RemoteModule {

    private static RemoteModule mInstance;

    public static RemoteModule getInstance() {
        if (mInstance == null)
            mInstance = new RemoteModule();
        return mInstance;
    }

    public boolean register(AppData appData) {
        return appData.getMobileAppRemote();
    }

    public Fragment init(Context context, AppData appData) {
        return new RemoteFragment();
    }

    public String getTag(Context context) {
        return context.getString(AppData.getInstance().getMobileAppRemoteQR() ? R.string.lblRemoteQRTitleText : R.string.lblRemotesTitleText);
    }
}
