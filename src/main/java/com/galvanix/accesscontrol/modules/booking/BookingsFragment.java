/*
 * Builds the bookings tab from a layout with two sections, each a heading and a container of
 * buttons. The sections are filled from the stored lookup items and the config switches read
 * through BookingModule. A Realm query on the lookup items opens with the view and closes with it;
 * its change listener rebuilds both sections as items are stored. Each button starts its screen
 * for a result, and onActivityResult turns that result into the last-booking line.
 */
package com.galvanix.accesscontrol.modules.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.booking.channels.advanced.AdvancedBookingActivity;
import com.galvanix.accesscontrol.modules.booking.channels.deliveries.DeliveriesAndCollectionsActivity;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The bookings tab. It offers a visitor (advanced) booking and a delivery or collection, plain and
 * for each purpose of visit the lookup items give those screens. The screens report back here.
 */
public class BookingsFragment extends Fragment {
    /**
     * Request codes that mark which booking screen a result came from; onActivityResult ignores
     * any other code.
     */
    public static final int REQUEST_ADVANCED_BOOKING = 301;
    public static final int REQUEST_DELIVERIES_COLLECTIONS = 302;

    /**
     * Lookup item types, compared without regard to case. The first also selects the
     * advanced-booking purposes, and both types are left out of the delivery list.
     */
    static final String TYPE_ADVANCED_BOOKINGS = "MobileAppAdvancedBookings";
    static final String TYPE_PRE_BOOK = "MobileAppPreBook";

    private View mView;
    private Realm mRealm;
    private RealmResults<LookupItemContract> mLookupItems;
    /**
     * Rebuilds both sections. The results passed in are not read, because each section queries
     * through LookupItemRepository itself.
     */
    private final RealmChangeListener<RealmResults<LookupItemContract>> mOnLookupItemsChanged = items -> {
        bindAdvancedBookings();
        bindDeliveriesAndCollections();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.bookings_fragment, container, false);

        // On the first start the lookup items are stored after the tab is built, so the buttons
        // are built again whenever they change.
        mRealm = Realm.getDefaultInstance();
        mLookupItems = mRealm.where(LookupItemContract.class).findAll();
        mLookupItems.addChangeListener(mOnLookupItemsChanged);
        // Called once by hand so the buttons exist before any change arrives.
        mOnLookupItemsChanged.onChange(mLookupItems);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed before the Realm is closed; the next onCreateView opens both
        // again.
        mLookupItems.removeChangeListener(mOnLookupItemsChanged);
        mRealm.close();
    }

    private void bindAdvancedBookings() {
        LinearLayout channels = mView.findViewById(R.id.ll_advanced_bookings);
        // Cleared first so that a rebuild replaces the buttons instead of adding a second set.
        channels.removeAllViews();

        boolean enabled = BookingModule.isAdvancedBookingsEnabled();
        mView.findViewById(R.id.tv_advanced_bookings).setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled)
            return;

        // The first button carries no purpose code, so its screen opens with none set. One button
        // per advanced-booking purpose follows, each carrying its code.
        addChannel(channels, getString(R.string.new_advanced_booking), AdvancedBookingActivity.class, null, REQUEST_ADVANCED_BOOKING);
        for (LookupItemContract purposeOfVisit : LookupItemRepository.getPurposesOfVisit(TYPE_ADVANCED_BOOKINGS)) {
            addChannel(channels, purposeOfVisit.realmGet$Name(), AdvancedBookingActivity.class, purposeOfVisit.realmGet$Code(), REQUEST_ADVANCED_BOOKING);
        }
    }

    /**
     * Every purpose of visit that is neither an advanced-booking nor a pre-booking one is offered
     * as a delivery or collection.
     */
    private void bindDeliveriesAndCollections() {
        LinearLayout channels = mView.findViewById(R.id.ll_deliveries_collections);
        channels.removeAllViews();

        boolean enabled = BookingModule.isDeliveriesAndCollectionsEnabled();
        mView.findViewById(R.id.tv_deliveries_collections).setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled)
            return;

        addChannel(channels, getString(R.string.new_delivery_collection), DeliveriesAndCollectionsActivity.class, null, REQUEST_DELIVERIES_COLLECTIONS);
        for (LookupItemContract purposeOfVisit : LookupItemRepository.LookUpPurposeOfVisit()) {
            String type = purposeOfVisit.realmGet$Type();
            // A null type passes this test, since equalsIgnoreCase(null) is false. A type such as
            // mobileappprebook is left out.
            if (!TYPE_ADVANCED_BOOKINGS.equalsIgnoreCase(type) && !TYPE_PRE_BOOK.equalsIgnoreCase(type)) {
                addChannel(channels, purposeOfVisit.realmGet$Name(), DeliveriesAndCollectionsActivity.class, purposeOfVisit.realmGet$Code(), REQUEST_DELIVERIES_COLLECTIONS);
            }
        }
    }

    private void addChannel(LinearLayout channels, String text, Class<? extends Activity> screen, String purposeOfVisitCode, int requestCode) {
        Button button = new Button(requireContext());
        button.setText(text);
        // The intent is built at click time from the captured screen, code and request code.
        // BookingModule.intentFor adds the purpose extra only when the code is not null.
        button.setOnClickListener(v -> startActivityForResult(BookingModule.intentFor(requireContext(), screen, purposeOfVisitCode), requestCode));
        channels.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mView is null until onCreateView has run; results with other request codes are left
        // alone.
        if (mView == null || (requestCode != REQUEST_ADVANCED_BOOKING && requestCode != REQUEST_DELIVERIES_COLLECTIONS))
            return;

        TextView lastBooking = mView.findViewById(R.id.tv_last_booking);
        // RESULT_OK shows the booking as made; a cancel, or any other result code, shows it as
        // cancelled.
        lastBooking.setText(resultCode == Activity.RESULT_OK ? R.string.booking_made : R.string.booking_cancelled);
    }
}
