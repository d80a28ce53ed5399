package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionHelper {

    public static final int REQUEST_CODE_PERMISSION = 170;

    public static boolean isPermissionGranted(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is granted; otherwise asks the user for it (the answer comes to the
     * activity's onRequestPermissionsResult with REQUEST_CODE_PERMISSION) and returns false.
     */
    public static boolean isPermissionGrantedAndRequest(Context context, Activity activity, String permission) {
        if (isPermissionGranted(context, permission))
            return true;
        if (activity != null)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isPermissionGrantedAndRequest(Context context, Fragment fragment, String permission) {
        if (isPermissionGranted(context, permission))
            return true;
        if (fragment != null && fragment.isAdded())
            fragment.requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
        return false;
    }
}
