package com.galvanix.accesscontrol.modules.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;

/**
 * The support tickets tab: hosts SupportFragment in its container. Routes MainActivity posts to
 * the activity's RouterViewModel (e.g. a "SupportTicket" deep link) reach SupportFragment there,
 * since it observes the same activity-scoped model; the route is kept until it is consumed, so
 * one posted before this tab was built still opens its ticket.
 */
public class SupportControllerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.support_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the fragment manager restores the SupportFragment it already holds.
        if (getChildFragmentManager().findFragmentById(R.id.support_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.support_container, new SupportFragment())
                    .commit();
        }
    }
}
