/*
 * The fragment's whole view is one Button created in code; tapping it starts the intent CallHelper
 * builds for the principal's panic number.
 */
package com.galvanix.accesscontrol.modules.panic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.CallHelper;

/**
 * Panic tab: one button that dials the principal's panic number.
 */
public class PanicButtonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(inflater.getContext());
        button.setText(R.string.lblPanicButtonTitleText);
        // The number is read from AppData on every tap, not when the view is built, so a later
        // change to it is picked up.
        button.setOnClickListener(v -> startActivity(CallHelper.intentDialForPhoneNumber(AppData.getInstance().getPrincipalPanicNr())));
        return button;
    }
}
