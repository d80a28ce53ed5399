/*
 * Holds the outcome of a booking request: the booking plus either a confirmation message or a
 * Throwable.
 */
package com.galvanix.accesscontrol.api.booking.results;

import com.galvanix.accesscontrol.modules.booking.lib.Booking;

public class RequestBookingResult {
    /**
     * The message stays empty when the object is built with a Throwable, and the Throwable stays
     * null when it is built with a message.
     */
    private String mBookingConfirmationMessage = "";
    private Booking mBooking;
    private Throwable mException;


    public RequestBookingResult(Booking booking, Throwable exception) {
        mException = exception;
        mBooking = booking;
    }

    public RequestBookingResult(Booking booking, String confirmedMessage) {
        mBookingConfirmationMessage = confirmedMessage;
        mBooking = booking;
    }


    /*
        GETTERS
     */
    public Throwable getException() {
        return mException;
    }

    public String getMessage() {
        return mBookingConfirmationMessage;
    }

    public Booking getBooking() {
        return mBooking;
    }
}
