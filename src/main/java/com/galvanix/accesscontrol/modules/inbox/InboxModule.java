package com.galvanix.accesscontrol.modules.inbox;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.models.RouterViewModel;

/**
 * Placeholder until the inbox module fills it: routes nothing.
 */
public class InboxModule {

    public static void subscribe(FragmentActivity activity, RouterViewModel routerViewModel) {
    }

    public static boolean notify(Intent intent, RouterViewModel routerViewModel) {
        return false;
    }
}
