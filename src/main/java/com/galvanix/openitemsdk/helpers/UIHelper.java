package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.view.View;

public class UIHelper {

    public static boolean isFinishingOrNull(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The activity's content view, or null when there is no activity.
     */
    public static View getRootView(Activity activity) {
        if (activity == null)
            return null;
        return activity.findViewById(android.R.id.content);
    }
}
