package com.galvanix.accesscontrol.modules.settings.options;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvanix.accesscontrol.config.AppData;

/**
 * One row of the settings list. The row is shown only when onRegister accepts the app data, and
 * its screens are opened in the parent fragment's child fragment manager.
 */
public abstract class Setting implements View.OnClickListener {
    private final Fragment mParent;

    public Setting(Fragment parent) {
        mParent = parent;
    }

    public abstract SettingViewHolder onCreateViewHolder(ViewGroup viewGroup, int position);

    public abstract String getTitle();

    public abstract boolean onRegister(AppData data);

    /**
     * Null when the parent fragment is no longer attached.
     */
    public FragmentManager getChildFragmentManager() {
        if (mParent == null || !mParent.isAdded())
            return null;
        return mParent.getChildFragmentManager();
    }
}
