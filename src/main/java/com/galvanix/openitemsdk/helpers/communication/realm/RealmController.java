package com.galvanix.openitemsdk.helpers.communication.realm;

import com.galvanix.openitemsdk.OpenItemSDK;

import io.realm.Realm;

/**
 * Hands out the app's Realm instance.
 */
public class RealmController {

    private static RealmController mInstance;
    private Realm mRealm;

    public static synchronized RealmController getInstance() {
        if (mInstance == null)
            mInstance = new RealmController();
        return mInstance;
    }

    /**
     * The shared instance; a new one is opened when there is none yet, it was closed, or renew is
     * true.
     */
    public synchronized Realm getDefaultInstance(boolean renew) {
        if (renew || mRealm == null || mRealm.isClosed()) {
            Realm.init(OpenItemSDK.getContext());
            mRealm = Realm.getDefaultInstance();
        }
        return mRealm;
    }
}
