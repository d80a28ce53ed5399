/*
 * A row in the settings list that opens the biometric reader configuration screen.
 * onCreateViewHolder inflates the row layout and wraps it in a BiometricReaderViewHolder. That
 * holder's bind makes this Setting the row's click listener, so a tap reaches onClick. onClick
 * then swaps BiometricReaderSettingsFragment into R.id.container and adds it to the back stack.
 * onRegister returns whatever data.isGuard() returns.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.databinding.SettingBiometricReaderBinding;
import com.galvanix.accesscontrol.modules.settings.options.Setting;
import com.galvanix.accesscontrol.modules.settings.options.SettingViewHolder;
import com.galvanix.openitemsdk.utils.Crashlytics;

public class BiometricReaderSetting extends Setting {
    private static final String TAG = "BiometricReaderSetting";

    public BiometricReaderSetting(Fragment parent) {
        super(parent);
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.setting_biometric_reader, viewGroup, false);
        // The holder binds the inflated view once; bind later attaches the click target.
        return new BiometricReaderViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // With no child fragment manager, nothing is opened and nothing is thrown; the click is
        // only logged and recorded as a non-fatal exception.
        if(getChildFragmentManager() != null)
            getChildFragmentManager().beginTransaction().replace(R.id.container, new BiometricReaderSettingsFragment()).addToBackStack("BiometricReaderSetting").commitAllowingStateLoss();
        else {
            Crashlytics.getInstance().log("On " + TAG + " Settings Click...");
            Crashlytics.getInstance().recordException(new Exception("Setting Module: Fragment Manager nullPointerException"));
        }
    }

    @Override
    public String getTitle() {
        return "Biometric Reader Configuration";
    }

    @Override
    public boolean onRegister(AppData data) {
        return data.isGuard();
    }

    public class BiometricReaderViewHolder extends SettingViewHolder {

        SettingBiometricReaderBinding binding;

        public BiometricReaderViewHolder(View itemView) {
            super(itemView);
            binding = SettingBiometricReaderBinding.bind(itemView);
        }

        @Override
        public void bind(Setting setting) {
            // The Setting itself is the listener, so clicking the row's root view calls the outer
            // onClick above.
            binding.getRoot().setOnClickListener(setting);
        }
    }
}
