/*
 * Reader setting for the Morpho Wave Compact. register always returns true, so it is listed
 * whatever scanner the device has.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric.readers.morpho_wave_compact;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.IReaderSetting;

public class MorphoWaveCompactSetting implements IReaderSetting {
    @Override
    public Fragment getFragment() {
        return new MorphoWaveCompactSettingsFragment();
    }

    @Override
    public String getLabel() {
        return "Morpho Wave Compact";
    }

    @Override
    public boolean register(Activity activity) {
        return true;
    }

    @Override
    public String toString() {
        // The label doubles as the dropdown text shown by ArrayAdapter.
        return getLabel();
    }
}
