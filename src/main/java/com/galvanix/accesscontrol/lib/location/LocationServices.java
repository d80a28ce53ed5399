package com.galvanix.accesscontrol.lib.location;

import android.content.Context;

/**
 * Entry point to the app's location client, which reads the platform LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
