package com.galvanix.accesscontrol.modules.registration.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.galvanix.accesscontrol.R;

/**
 * The location line of the registration screens.
 */
public class RegistrationHelper {

    public static void setLocationText(Activity activity, TextView textView, String location) {
        if (activity == null || textView == null) return;
        textView.setText(activity.getString(R.string.location_prefix, location));
        textView.setOnClickListener(null);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * No fix: the line asks for location to be switched on and opens the location settings.
     */
    public static void setEnableLocationView(Activity activity, TextView textView) {
        if (activity == null || textView == null) return;
        textView.setText(R.string.enable_location);
        textView.setOnClickListener(v -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        textView.setVisibility(View.VISIBLE);
    }
}
