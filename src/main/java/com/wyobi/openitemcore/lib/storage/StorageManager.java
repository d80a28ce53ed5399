package com.wyobi.openitemcore.lib.storage;

import android.content.Context;

import java.io.File;

/**
 * The files of the signed-in principal: a folder of its own under the app's files, so that a
 * second principal on the device never sees the first one's files.
 */
public class StorageManager {

    private static StorageManager mInstance;
    private final String mPrincipalID;

    private StorageManager(String principalID) {
        mPrincipalID = principalID;
    }

    public static synchronized void init(String principalID) {
        mInstance = new StorageManager(principalID);
    }

    /** Null until init has been called. */
    public static synchronized StorageManager getInstance() {
        return mInstance;
    }

    /** The principal's folder (created when missing); the app's files folder without a principal. */
    public File getRootDirectory(Context context) {
        File root = context.getFilesDir();
        if (mPrincipalID != null && !mPrincipalID.trim().isEmpty())
            root = new File(root, mPrincipalID.trim().replaceAll("[^A-Za-z0-9._-]", "_"));
        if (!root.exists())
            root.mkdirs();
        return root;
    }
}
