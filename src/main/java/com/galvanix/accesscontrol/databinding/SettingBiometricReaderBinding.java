/*
 * Holds only the root view of layout setting_biometric_reader, with no per-view fields and no
 * inflate method; bind rejects a null root with NullPointerException.
 */
package com.galvanix.accesscontrol.databinding;

import android.view.View;


/**
 * View binding for layout setting_biometric_reader.
 */
public final class SettingBiometricReaderBinding {
    private final View rootView;

    private SettingBiometricReaderBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SettingBiometricReaderBinding bind(View rootView) {
        if (rootView == null)
            throw new NullPointerException("rootView");
        return new SettingBiometricReaderBinding(rootView);
    }
}
