package com.galvanix.accesscontrol.modules.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.accesscontrol.modules.booking.channels.advanced.AdvancedBookingActivity;

import org.json.JSONObject;

/**
 * The bookings tab's entry point. It is on when the client config turns on advanced bookings or
 * deliveries and collections.
 */
public class BookingModule {

    /**
     * The tab's fragment, or null when neither kind of booking is turned on.
     */
    public static Fragment register(AppData appData) {
        if (isAdvancedBookingsEnabled() || isDeliveriesAndCollectionsEnabled())
            return new BookingsFragment();

        return null;
    }

    /**
     * Nothing in the app posts a route to the bookings tab, so there is nothing to observe.
     */
    public static void subscribe(FragmentActivity activity, RouterViewModel routerViewModel) {
    }

    static Intent intentFor(Context context, Class<? extends Activity> screen, String purposeOfVisitCode) {
        Intent intent = new Intent(context, screen);
        if (purposeOfVisitCode != null)
            intent.putExtra(AdvancedBookingActivity.EXTRA_PURPOSE_OF_VISIT_CODE, purposeOfVisitCode);
        return intent;
    }

    static boolean isAdvancedBookingsEnabled() {
        return config().optBoolean("MobileAppAdvancedBookings", false);
    }

    static boolean isDeliveriesAndCollectionsEnabled() {
        return config().optBoolean("MobileAppDeliveriesAndCollections", false);
    }

    private static JSONObject config() {
        JSONObject config = AppData.getInstance().getContactByDeviceTokenResult();
        return config != null ? config : new JSONObject();
    }
}
