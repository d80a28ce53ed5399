package com.galvanix.accesscontrol.modules.settings.options.biometric.readers;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * A biometric reader the settings screen can configure: its label, whether this device supports
 * it, and its own settings fragment.
 */
public interface IReaderSetting {
    Fragment getFragment();

    String getLabel();

    boolean register(Activity activity);
}
