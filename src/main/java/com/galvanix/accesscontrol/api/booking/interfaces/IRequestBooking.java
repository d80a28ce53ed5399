/*
 * Sends a booking to the server and emits the outcome as one RequestBookingResult.
 */
package com.galvanix.accesscontrol.api.booking.interfaces;

import com.galvanix.accesscontrol.api.booking.results.RequestBookingResult;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;

import io.reactivex.Single;

public interface IRequestBooking {
    Single<RequestBookingResult> requestBooking(Booking booking);
}
