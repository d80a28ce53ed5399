package com.galvanix.accesscontrol.modules.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.accesscontrol.modules.booking.channels.advanced.AdvancedBookingActivity;
import com.galvanix.accesscontrol.modules.booking.channels.deliveries.DeliveriesAndCollectionsActivity;
import com.galvanix.accesscontrol.utils.DeepRoute;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;

import org.json.JSONObject;

/**
 * The bookings tab's entry point. It is on when the client config turns on advanced bookings or
 * deliveries and collections, and opens a booking screen for a route to the tab.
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
     * A route whose tag is the tab's title opens the screen of the purpose of visit in its
     * "PurposeOfVisit" detail: an advanced-booking purpose opens the advanced booking screen,
     * any other the deliveries and collections screen.
     */
    public static void subscribe(FragmentActivity activity, RouterViewModel routerViewModel) {
        routerViewModel.onRoute().observe(activity, event -> {
            DeepRoute route = event.peek();
            if (event.isHandled() || route == null || !activity.getString(R.string.bookings).equalsIgnoreCase(route.getTag()))
                return;

            event.getEvent();

            String code = route.getDetails() != null ? route.getDetails().get("PurposeOfVisit") : null;
            LookupItemContract purposeOfVisit = LookupItemRepository.LookUpPurposeOfVisitByCode(code);
            Class<? extends Activity> screen = purposeOfVisit != null && !BookingsFragment.TYPE_ADVANCED_BOOKINGS.equalsIgnoreCase(purposeOfVisit.realmGet$Type())
                    ? DeliveriesAndCollectionsActivity.class : AdvancedBookingActivity.class;

            activity.startActivity(intentFor(activity, screen, code));
        });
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
