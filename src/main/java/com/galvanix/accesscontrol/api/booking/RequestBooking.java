/*
 * Sends a PIN booking to the server and picks the endpoint by how many contacts the booking holds.
 * requestBooking checks the contact list, then hands off to requestSingleBooking for exactly one
 * contact or requestGroupBooking for two or more. Each path builds its request and posts it
 * through HttpClientHelper. It then uses flatMap to turn the HTTP result into a
 * RequestBookingResult that carries the server's Message. Every failure, whether raised while
 * building the request or reported by the server, reaches the caller as an error on the returned
 * Single rather than as a thrown exception.
 */
package com.galvanix.accesscontrol.api.booking;

import android.net.Uri;

import com.galvanix.accesscontrol.api.booking.exceptions.BookingException;
import com.galvanix.accesscontrol.api.booking.interfaces.IRequestBooking;
import com.galvanix.accesscontrol.api.booking.results.RequestBookingResult;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.exceptions.InternalServerException;
import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.LogHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RequestBooking implements IRequestBooking {



    /**
     * A null or empty contact list gives an EMPTY_CONTACT_EXCEPTION error. One contact takes the
     * single path and more than one takes the group path, so a list of 3 goes to
     * requestGroupBooking.
     */
    @Override
    public Single<RequestBookingResult> requestBooking(Booking booking) {
        try {
            LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Attempting to Book Pin: " + booking.getContacts().size());

            List<Contact> contacts = booking.getContacts();
            if(contacts != null) {
                if(contacts.size() > 0) {
                    if(contacts.size() == 1) {
                        return requestSingleBooking(booking);
                    } else {
                        return requestGroupBooking(booking);
                    }
                } else {
                    return Single.error(new BookingException(BookingException.EMPTY_CONTACT_EXCEPTION, "No contacts assigned to booking"));
                }
            } else {
                return Single.error(new BookingException(BookingException.EMPTY_CONTACT_EXCEPTION, "No contacts assigned to booking"));
            }
        } catch (Exception e) {
            // Anything thrown while dispatching, for example from logging or AppData, is returned
            // as an error Single so that subscribers see it.
            return Single.error(e);
        }
    }



    /**
     * Creates one PIN through Cases/CreatePIN, using form fields built from the booking, its
     * member and its single contact.
     */
    private Single<RequestBookingResult> requestSingleBooking(Booking booking) {
        String endpoint = "Cases/CreatePIN";
        String url = APIHelper.getBaseUrlWithPathString(endpoint);


        try {
            List<Contact> contacts = booking.getContacts();

            // The list is checked again here. Anything other than exactly one contact skips to the
            // INVALID_CONTACT_EXCEPTION error after this block.
            if(contacts != null) {
                if(contacts.size() == 1) {
                    Contact contact = contacts.get(0);
                    Contact member = booking.getMember();

                    String contactMobile = StringHelper.fixMobileNumber(contact.getContactNumber());
                    // Dates use DateHelper's case format, while the group path uses an ISO
                    // date-only format.
                    String bookingStartDate = DateHelper.getCaseFormattedDate(booking.getBookingStartDate());
                    String bookingEndDate = DateHelper.getCaseFormattedDate(booking.getBookingEndDate());

                    String myMobile = StringHelper.fixMobileNumber(member.getContactNumber());

                    String comments = contact.getContactName(); // the contact's name is sent as the comment

                    HashMap<String, String> extras = booking.getExtras();

                    boolean permanentPIN = booking.isMultiUsePin();

                    Map<String, String> params = new HashMap<>();
                    // The membershipNumber field carries the member's mobile number after
                    // fixMobileNumber, not a separate ID.
                    params.put("membershipNumber", myMobile);
                    params.put("cellphone", contactMobile);
                    params.put("symptom", booking.getBookingType());
                    params.put("comments", comments);
                    params.put("abid", "");
                    // The boolean is sent as the text "true" or "false".
                    params.put("permanent", permanentPIN + "");

                    // Date is sent only when the start date formats to a non-null value. EndDate
                    // also needs a non-empty end date, so an end date is never sent without a
                    // start date.
                    if (bookingStartDate != null)
                        params.put("Date", bookingStartDate);

                    if (bookingStartDate != null && !StringHelper.isNullOrEmpty(bookingEndDate))
                        params.put("EndDate", bookingEndDate);

                    params.put("CustomerID", booking.getMemberId());

                    if (!StringHelper.isNullOrEmpty(booking.getPurposeOfVisit()))
                        params.put("PurposeOfVisit", booking.getPurposeOfVisit());

                    // Extras are merged last, so any key they share with the fields above replaces
                    // that field's value.
                    if (extras != null)
                        params.putAll(extras);

                    // The POST uses the helper overload that takes 20000 as a third argument; the
                    // reply is mapped inside flatMap once the request completes.
                    return HttpClientHelper.volleyPOSTFormDataWithObservable(url, params, 20000)
                            .flatMap(
                                    new io.reactivex.functions.Function<HttpResponseResult, SingleSource<? extends RequestBookingResult>>() {
                                        @Override
                                        public SingleSource<? extends RequestBookingResult> apply(final HttpResponseResult result) throws Exception {

                                            // Single.create runs the checks below only on
                                            // subscription. The first matching case emits, so a
                                            // transport error takes precedence over a null body,
                                            // and a null body over the return code.
                                            return Single.create(
                                                    new SingleOnSubscribe<RequestBookingResult>() {
                                                        @Override
                                                        public void subscribe(SingleEmitter<RequestBookingResult> e) throws Exception {

                                                            if (result.Error == null) {
                                                                if (result.JSONObjectResult != null) {
                                                                    String message = JSONHelper.getString(result.JSONObjectResult, "Message");
                                                                    int returnCode = result.getReturnCode();
                                                                    // A 200 still fails when Message is null or empty,
                                                                    // because the result must carry a confirmation
                                                                    // message.
                                                                    if (returnCode == 200) {
                                                                        if (!StringHelper.isNullOrEmpty(message))
                                                                            e.onSuccess(new RequestBookingResult(booking, message));
                                                                        else
                                                                            e.onError(new InternalServerException("[CreateCase] Server Null Message Response"));
                                                                    } else {
                                                                        // Non-200 codes keep the numeric return code
                                                                        // together with the server's message in a
                                                                        // ServerMessageException.
                                                                        e.onError(new ServerMessageException(returnCode, message));
                                                                    }
                                                                } else {
                                                                    e.onError(new InternalServerException("[CreateCase] Server Null Response"));
                                                                }
                                                            } else {
                                                                e.onError(result.Error);
                                                            }

                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                }
            }

            // Reached when contacts is null or its size is not 1.
            return Single.error(new BookingException(BookingException.INVALID_CONTACT_EXCEPTION, "Invalid contact assigned to booking"));
        } catch (Exception e) {
            // Errors raised while building the request, such as from a null member or from date
            // formatting, come back as an error Single.
            return Single.error(e);
        }
    }



    /**
     * Books two or more visitors in one call to Cases/createGroupJSON and sends the contacts as a
     * JSON array.
     */
    private Single<RequestBookingResult> requestGroupBooking(Booking booking) {
        LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Group Booking: " + booking.getContacts().size() + " Date: " + booking.getBookingStartDate());

        try {
            List<Contact> contacts = booking.getContacts();

            if(contacts != null) {
                if (contacts.size() > 1) {
                    String userUri;
                    String bookingStartDate;
                    bookingStartDate = DateHelper.getISODateOnlyFormatted(booking.getBookingStartDate());
                    // The new Builder is replaced by buildUpon of the base URL. The base path is
                    // kept and the two segments are appended after it, giving
                    // base/Cases/createGroupJSON.
                    Uri.Builder builder = new Uri.Builder();
                    Uri uri = Uri.parse(AppData.getInstance().getBaseUrl());
                    builder = uri.buildUpon();
                    builder.appendPath("Cases").appendPath("createGroupJSON");

                    // Here the symptom and start date travel as query parameters, not as form
                    // fields as in the single path.
                    builder.appendQueryParameter("symptom", "pre-book-Visitors");
                    builder.appendQueryParameter("Date", bookingStartDate);

                    // APIHelper adds its default parameters to the builder and returns the
                    // finished URL as a string.
                    userUri = APIHelper.appendDefaultParameters(builder);

                    // The request map has one entry, visitors, which holds the contacts from
                    // getContactsAsJSONArray.
                    Map<String, JSONArray> params = new HashMap<>();
                    params.put("visitors", booking.getContactsAsJSONArray());


                    // requireNonNull throws if the helper returns null, and the catch below turns
                    // that into an error Single.
                    return Objects.requireNonNull(HttpClientHelper.volleyPOSTWithObservable(userUri, params, 20000))
                            .flatMap(
                                    new io.reactivex.functions.Function<HttpResponseResult, SingleSource<? extends RequestBookingResult>>() {
                                        @Override
                                        public SingleSource<? extends RequestBookingResult> apply(final HttpResponseResult result) throws Exception {

                                            return Single.create(
                                                    new SingleOnSubscribe<RequestBookingResult>() {
                                                        @Override
                                                        public void subscribe(SingleEmitter<RequestBookingResult> e) throws Exception {

                                                            // Unlike the single path, no return code is checked
                                                            // here: any reply with a non-empty Message succeeds.
                                                            if (result.Error == null) {
                                                                if (result.JSONObjectResult != null) {
                                                                    String message = JSONHelper.getString(result.JSONObjectResult, "Message");

                                                                    if (!StringHelper.isNullOrEmpty(message))
                                                                        e.onSuccess(new RequestBookingResult(booking, message));
                                                                    else
                                                                        e.onError(new InternalServerException("[GroupBooking] Server Null Message Response"));
                                                                } else {
                                                                    e.onError(new InternalServerException("[GroupBooking] Server Null Response"));
                                                                }
                                                            } else {
                                                                e.onError(result.Error);
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );

                }
            }

            // Reached when contacts is null or holds fewer than two entries.
            return Single.error(new BookingException(BookingException.INVALID_CONTACT_EXCEPTION, "Invalid contacts assigned for group booking"));
        } catch (Exception e) {
            return Single.error(e);
        }
    }


}
