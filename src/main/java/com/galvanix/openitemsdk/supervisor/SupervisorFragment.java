/*
 * Supervisor tab whose whole view is a single centred TextView showing the title string, built in
 * code without a layout file.
 */
package com.galvanix.openitemsdk.supervisor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvanix.openitemsdk.R;

/**
 * Supervisor (voice clearance) tab: shows its title.
 */
public class SupervisorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context carries the hosting screen's theme into the text view.
        TextView textView = new TextView(inflater.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.lblSupervisorTitleText);
        return textView;
    }
}
