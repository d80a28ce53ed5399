package com.wyobi.openitemcore.lib.utils;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class UIHelper {

    /**
     * The activity's support fragment manager; null when there is no FragmentActivity or it is
     * finishing or destroyed.
     */
    public static FragmentManager getSupportFragmentManager(Activity activity) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed())
            return ((FragmentActivity) activity).getSupportFragmentManager();
        return null;
    }
}
