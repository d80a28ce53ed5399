/*
 * Checks how RequestBooking reports failures. Each test builds a visitor booking, subscribes to
 * the request, and idles the main looper until the error callback fires. A fresh backend is
 * started before every test and stopped after it. One test expects a server refusal that keeps its
 * code and text and leaves no booking stored. The other stops the server first and expects the
 * connection error to arrive unwrapped.
 */
package com.galvanix.accesscontrol.api.booking;

import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;
import com.galvanix.accesscontrol.modules.booking.BookingTestEnv;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestBookingTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BookingTestEnv.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds one contact per number, named "V " plus the number, each in its own list; with no
     * numbers the booking has no visitors.
     */
    private static Booking booking(String... numbers) {
        Booking booking = new Booking(new Contact().setContactNumber(BookingTestEnv.RESIDENT))
                .setBookingType("Visitor").setCustomerID("C12").setBookingStartDate(new Date());
        for (String number : numbers)
            booking.addContacts(Collections.singletonList(new Contact().setContactName("V " + number).setContactNumber(number)));
        return booking;
    }

    private static Throwable error(Booking booking) throws Exception {
        AtomicReference<Throwable> error = new AtomicReference<>();
        // A success is stored as an AssertionError so the wait still ends, and the test then fails
        // on the cast or the instanceof check instead of timing out.
        new RequestBooking().requestBooking(booking).subscribe(result -> error.set(new AssertionError("booked")), error::set);
        BookingTestEnv.waitFor(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void aRefusalCarriesTheServerCodeAndMessage() throws Exception {
        // The single number 123 is expected to fail the server's cellphone check, so the server
        // answers 400 and stores nothing.
        Throwable error = error(booking("123"));

        assertEquals(400, ((ServerMessageException) error).getReturnCode());
        assertEquals("A valid cellphone number is required for the visitor.", error.getMessage());
        assertTrue(server.bookings.bookings().isEmpty());
    }

    @Test
    public void aTransportFailureIsPassedOn() throws Exception {
        server.stop();

        assertTrue(error(booking("0831110001", "0831110002")) instanceof java.net.ConnectException);
    }
}
