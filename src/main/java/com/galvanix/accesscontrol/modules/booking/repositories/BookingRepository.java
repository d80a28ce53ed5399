/*
 * Requests a booking through whichever IRequestBooking it is given, passing the Booking on and
 * returning that Single unchanged.
 */
package com.galvanix.accesscontrol.modules.booking.repositories;

import com.galvanix.accesscontrol.api.booking.interfaces.IRequestBooking;
import com.galvanix.accesscontrol.api.booking.results.RequestBookingResult;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;

import io.reactivex.Single;

public class BookingRepository {
    private final IRequestBooking mRequestBooking;

    /**
     * The request behaviour depends entirely on this object; the repository adds no checks.
     */
    public BookingRepository(IRequestBooking requestBooking) {
        mRequestBooking = requestBooking;
    }

    public Single<RequestBookingResult> requestBooking(Booking booking) {
        return mRequestBooking.requestBooking(booking);
    }
}
