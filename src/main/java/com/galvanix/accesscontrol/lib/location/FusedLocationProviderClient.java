/*
 * Reads the platform LocationManager once, synchronously, when getLastLocation is called, and
 * wraps the chosen fix in a LastLocationTask. The task later delivers that same fix on the
 * activity's UI thread. No location updates are requested, so a device with no cached fix yields
 * null.
 */
package com.galvanix.accesscontrol.lib.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the newest last-known fix of the GPS and network providers (null without permission or
 * without a fix).
 */
public class FusedLocationProviderClient {

    private final Context mContext;

    public FusedLocationProviderClient(Context context) {
        // The application context, when there is one, is kept so the client does not hold on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public LastLocationTask getLastLocation() {
        return new LastLocationTask(readLastLocation());
    }

    private Location readLastLocation() {
        // Either permission is enough; null is returned here only when both are missing.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        // Fixes are compared only by time: a GPS fix at 1000 ms and a network fix at 2000 ms
        // yields the network one. A provider that throws is skipped, so the other is still tried.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return best;
    }

    /**
     * The result of getLastLocation, handed to the listener on the activity's UI thread.
     */
    public static class LastLocationTask {
        private final Location mLocation;

        LastLocationTask(Location location) {
            mLocation = location;
        }

        /**
         * The listener gets the fix read earlier, possibly null, and is skipped if the activity is
         * finishing when the runnable runs; returns this for chaining.
         */
        public LastLocationTask addOnSuccessListener(Activity activity, OnSuccessListener<Location> listener) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing())
                    listener.onSuccess(mLocation);
            });
            return this;
        }
    }
}
