package com.galvanix.accesscontrol.modules.booking;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.models.RouterViewModel;

/**
 * Placeholder until the booking module fills it: the bookings tab is always on.
 */
public class BookingModule {

    public static Fragment register(AppData appData) {
        return new BookingsFragment();
    }

    public static void subscribe(FragmentActivity activity, RouterViewModel routerViewModel) {
    }
}
